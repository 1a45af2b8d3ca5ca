/*
 * Text bean for one regulation: its type, a value, a comment on that value and general comments.
 */
package com.garmeria.Criterion.model;

/**
 * One regulation row (GetZabeteh's ZabetehDetails), as parser/zabete_details reads it.
 */
public class zavaber {
    /**
     * The regulations tab shows the value before its comment, so the display order is ZabetehType,
     * ValueZabeteh, ValueZabetehComments, DetailsComments, not the order declared here.
     */
    private String ZabetehType;
    private String ValueZabetehComments;
    private String ValueZabeteh;
    private String DetailsComments;

    public String getZabetehType() {
        return ZabetehType;
    }

    public void setZabetehType(String ZabetehType) {
        this.ZabetehType = ZabetehType;
    }

    public String getValueZabetehComments() {
        return ValueZabetehComments;
    }

    public void setValueZabetehComments(String ValueZabetehComments) {
        this.ValueZabetehComments = ValueZabetehComments;
    }

    public String getValueZabeteh() {
        return ValueZabeteh;
    }

    public void setValueZabeteh(String ValueZabeteh) {
        this.ValueZabeteh = ValueZabeteh;
    }

    public String getDetailsComments() {
        return DetailsComments;
    }

    public void setDetailsComments(String DetailsComments) {
        this.DetailsComments = DetailsComments;
    }
}

/*
 * Gson mapping of the DetailsAndChideman reply: an error block listing business error titles, and
 * a list of front entries, each with a use group and type and the floor, unit and front sizes
 * nested under it.
 */
package com.garmeria.Criterion.model;

import java.util.List;

/**
 * The reply of json/GetZabeteh_DetailsAndChideman as Gson reads it; the fields are named like the JSON keys.
 */
public class Front {
    /**
     * Gson matches field names to JSON keys exactly, so these names, ErrorTitel included, must
     * keep the spelling the reply uses.
     */
    public ErrorResult ErrorResult;
    public ZabetehChideman ZabetehChideman;

    public static class ErrorResult {
        public List<BizError> BizErrors;
    }

    public static class BizError {
        public String ErrorTitel;
    }

    public static class ZabetehChideman {
        public List<BaseFront> Base_FrontList;
    }

    public static class BaseFront {
        public String UsingGroupTitle;
        public String UsingTypeTitle;
        public OutBaseFront OutBase_Front;
    }

    public static class OutBaseFront {
        public String FloorNo;
        public String FrontArea;
        public String FrontLength;
        public String FrontWidth;
        public String UnitNo;
    }
}

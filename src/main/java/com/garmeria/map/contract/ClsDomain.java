package com.garmeria.map.contract;

import java.util.UUID;

/**
 * A domain's information (GetDomainInfo).
 */
public class ClsDomain {

    private UUID NidDomain;
    private String Title;
}

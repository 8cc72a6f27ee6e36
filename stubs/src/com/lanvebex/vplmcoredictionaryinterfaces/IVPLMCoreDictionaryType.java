// Stand-in for the PLM server (a host program that is not available here): a business or relationship type of the dictionary.
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.List;

public interface IVPLMCoreDictionaryType {
    String getName();

    // null at the top
    String getSuperName();

    IVPLMCoreDictionaryType getSuperType();

    // first of PLMCoreReference, PLMCoreRepReference, PLMCoreInstance, PLMCoreRepInstance,
    // PLMConnection, PLMPort in the chain type, super, ...; else the top name
    String getCoreType();

    // false: own attributes only, in declaration order
    List<IVPLMCoreDictionaryAttribute> getAttributes(boolean withInherited);

    // own, then inherited; null if none
    IVPLMCoreDictionaryAttribute getAttribute(String name);

    // declared authorized on this type or one of its super types
    boolean isDisciplineAuthorized(String discipline, boolean unused);
}

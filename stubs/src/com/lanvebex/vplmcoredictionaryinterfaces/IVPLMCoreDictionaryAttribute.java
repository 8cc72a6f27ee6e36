// Stand-in for the PLM server (a host program that is not available here): an attribute of a type or an interface.
package com.lanvebex.vplmcoredictionaryinterfaces;

public interface IVPLMCoreDictionaryAttribute {
    String getName();

    // string, integer, real, boolean or timestamp
    String getType();

    boolean hasRangeDefined();

    // "" when none
    String getDefaultValue();
}

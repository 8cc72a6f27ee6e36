// Stand-in for the PLM server (a host program that is not available here): an interface (extension) of the dictionary.
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.List;

public interface IVPLMCoreDictionaryExtensionType {
    String getName();

    IVPLMCoreDictionaryExtensionType getSuperType();

    List<IVPLMCoreDictionaryAttribute> getAttributes(boolean withInherited);

    IVPLMCoreDictionaryAttribute getAttribute(String name);
}

// Stand-in for the PLM server (a host program that is not available here): a modeler of the dictionary.
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.List;

public interface IVPLMCoreDictionaryModeler {
    String getName();

    boolean isCustoModeler();

    List<IVPLMCoreDictionaryType> getTypes();
}

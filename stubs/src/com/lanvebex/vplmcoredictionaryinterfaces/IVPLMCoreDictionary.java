// Stand-in for the PLM server (a host program that is not available here): the dictionary of a store's schema.
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.List;

import matrix.db.Context;

public interface IVPLMCoreDictionary {
    List<IVPLMCoreDictionaryModeler> getModelers();

    // business or relationship type; null if unknown or an interface
    IVPLMCoreDictionaryType getType(Context ctx, String name);

    // interfaces; null if unknown
    IVPLMCoreDictionaryExtensionType getExtensionType(String name);

    IVPLMCoreDictionaryExtensionType getExtensionType(Context ctx, String name);

    // custo disciplines declared for exactly that type; null gives all of them; never null
    List<String> getCustoDisciplineNames(String typeName);
}

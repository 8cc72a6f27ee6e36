// Stand-in for the PLM server (a host program that is not available here): hands out the dictionary of the context's store.
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;
import matrix.db.Store;

public class VPLMCoreDictionaryFactory {
    public static IVPLMCoreDictionary getDictionary(Context ctx) {
        return Store.dictionary(ctx);
    }
}

/*
 * Callback receiving the external learning lookup fields once fetching them has finished.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningLookupFields;

public interface IGetExternalLearningLookupsListener {
    public void getExternalLearningLookupFieldsFinished(ExternalLearningLookupFields fields);
}

/*
 * Callback receiving the LrsConfigResponse once the LRS configuration has been downloaded.
 */
package uk.co.zenretia.mentor.core.interfaces;

import uk.co.zenretia.reachlib.LrsConfigResponse;

public interface IGetLRSConfigListener {
    void onLRSConfigDownloaded(LrsConfigResponse response);
}

/*
 * Wraps an unlink response body so it can be posted as one bus event.
 */
package addphone

import model.UnLinkDataResponse

class UnlinkResponse(unLinkDataResponse: UnLinkDataResponse) {
    var unLinkDataResponse: UnLinkDataResponse = unLinkDataResponse
        private set
}

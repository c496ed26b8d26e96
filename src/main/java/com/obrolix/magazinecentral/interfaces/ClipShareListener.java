/*
 * Callbacks a clip-and-share view uses to pass sharing, clipping and dismissal choices to its
 * host.
 */
package com.obrolix.magazinecentral.interfaces;

import com.obrolix.magazinecentral.constants.Constants;

public interface ClipShareListener {
    public void share(Constants.ShareType selectedShareType);

    public void clipImage(Constants.SocialType clipType);

    public void dismissClipShare();


}

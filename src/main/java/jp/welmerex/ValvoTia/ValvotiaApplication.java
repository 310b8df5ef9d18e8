package jp.welmerex.ValvoTia;

import app.ui.ImageApplication;

/**
 * The application named in the manifest; all of its work is in ImageApplication.
 */
public class ValvotiaApplication extends ImageApplication {
}

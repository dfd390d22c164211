package lib.dubooster;

import android.app.Application;

/**
 * Application base of the apps that use this library.
 */
public abstract class BoosterApp extends Application {
}

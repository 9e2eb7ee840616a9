package com.E.L.I.lab.dev3939.andapps072;

import android.app.Application;

/**
 * The base of the app's Application; it adds nothing to the framework's.
 */
public class AirBopApplication extends Application
{
}

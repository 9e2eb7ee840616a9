/*
 * Sets up process-wide state when the app starts. attachBaseContext installs MultiDex straight
 * after the base context is attached. onCreate then stores the application Context and Resources
 * in static fields, touches the Settings2 and Tracker holders, configures com.flurry.android.a
 * with a listener and options, and initialises AdManager. getAppContext returns null until
 * onCreate has run.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication
{
	private static Context appContext;
	private static Resources resources;
	private a watcher;
	
	public static Context getAppContext()
	{
		return AndromoApplication.appContext;
	}
	
	@Override
	protected void attachBaseContext(android.content.Context base)
	{
	   super.attachBaseContext(base);
	   MultiDex.install(this);
	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        watcher = a.a;

        AndromoApplication.resources = getResources();
        AndromoApplication.appContext = getApplicationContext();
        
        // Reading the holder's INSTANCE makes the JVM initialise that class here, at startup, even
        // though the local is never used.
        Settings2 preferenceManager = Settings2.Holder.INSTANCE;

		com.flurry.android.a.a("5.0.14");
		com.flurry.android.a.a_2 flurryOptions = new com.flurry.android.a.a_2();
		flurryOptions.b = false;
		flurryOptions.c = 2;
		com.flurry.android.a.a_2.a = new FlurryListener();
		com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryOptions.b, flurryOptions.c, flurryOptions.d,
				flurryOptions.e, flurryOptions.f, flurryOptions.g, flurryOptions.h, this,
				"YOUR_FLURRY_API_KEY");

		AdManager.init(this);
		
		Tracker tracker = Tracker.Holder.INSTANCE;
    }
}

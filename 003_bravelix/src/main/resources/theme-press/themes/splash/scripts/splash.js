/* The Splash theme's own script: nothing to do beyond the plug-in's scripts. */

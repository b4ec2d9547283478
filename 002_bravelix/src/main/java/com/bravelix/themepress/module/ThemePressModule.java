package com.bravelix.themepress.module;

// Marker type for ThemePress plugin modules
public interface ThemePressModule
{
}

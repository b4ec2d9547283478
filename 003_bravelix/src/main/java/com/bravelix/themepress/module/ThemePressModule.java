/*
 * Declares an empty interface with no members for theme press modules.
 */
package com.bravelix.themepress.module;

public interface ThemePressModule
{

}

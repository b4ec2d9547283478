package com.bravelix.core.macros;

import com.atlassian.renderer.v2.RenderMode;

/**
 * Base of the plug-in's macros that take no body; the inherited accessors work as in
 * BravelixBaseMacro, after super.execute has recorded the call.
 */
public abstract class BravelixNoBodyMacro extends BravelixBaseMacro {

	/**
	 * With no body taken, the host has nothing to render for this macro.
	 */
	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}
}

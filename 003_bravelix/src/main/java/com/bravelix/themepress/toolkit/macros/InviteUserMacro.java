/*
 * Renders an invite-user form from a Velocity template, optionally tied to a named group. When a
 * group name is given, the group must exist and the current user must belong to it, otherwise
 * rendering stops with a localized error naming the group.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.user.Group;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class InviteUserMacro extends BravelixNoBodyMacro {
    public static final String GROUP_NAME_PARAM = "group-name";
    public static final String TEMPLATE_NAME = "theme-press/templates/macros/invite-user.vm";

    @Override
    @PermittedMethods(HttpMethod.POST)
    public String execute(Map parameters, String body,
            ConversionContext conversionContext) throws MacroExecutionException {
        super.execute(parameters, body, conversionContext);
        BravelixMacroContext macroContext = new BravelixMacroContext(parameters,
                body, conversionContext);
        // Without a group name no checks run and the template renders directly.
        if (macroContext.hasStringValue(InviteUserMacro.GROUP_NAME_PARAM)) {

            Group group = Confluence.getGroup(
                    macroContext.stringValue(InviteUserMacro.GROUP_NAME_PARAM));
            // A name that matches no group fails here, before the membership check could be given
            // a null group.
            if (group == null) {
                throw new MacroExecutionException(Confluence.getText(
                        "com.bravelix.themepress.invite-user.preview.error.group.not.found",
                        new Object[] { macroContext.stringValue(
                                InviteUserMacro.GROUP_NAME_PARAM) }));
            }
            // Membership is checked for the user viewing the page, not for the person being
            // invited.
            if (!Confluence.isGroupMember(Confluence.getConfluenceUser(),
                    group)) {
                throw new MacroExecutionException(Confluence.getText(
                        "com.bravelix.themepress.invite-user.preview.error.user.not.member",
                        new Object[] { macroContext.stringValue(
                                InviteUserMacro.GROUP_NAME_PARAM) }));
            }
        }
        // The same macro context, with its parameters, is handed to the template.
        return renderTemplate(InviteUserMacro.TEMPLATE_NAME, macroContext);
    }
}

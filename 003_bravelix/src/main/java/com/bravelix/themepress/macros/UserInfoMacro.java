/*
 * Resolves one user from the "username" macro parameter and fills the user-info template context.
 * The context gets the user or an anonymous label, a profile link text and URL with placeholders
 * filled in, optional extra profile fields, and avatar sizing. The parameter selects the page's
 * creator, its last modifier, a page or space owner fetched by reflection from a contentFlow
 * object in the Velocity context, a named user, or the current user when blank. Each later step
 * checks the resolved user, and user placeholders are replaced only when one was found.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.user.User;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;

import java.lang.reflect.Method;
import java.util.Map;

public class UserInfoMacro extends BravelixNoBodyMacro {

   public static final String TEMPLATE_NAME = 
            "theme-press/templates/macros/user-info.vm";
   public static final String USER = "user";
   public static final String PROFILE_LINK_TEXT = "profile-link-text";
   public static final String PROFILE_LINK_TEXT_HTML = "profileLinkTextHTML";
   public static final String CUSTOM_PROFILE_LINK = "custom-profile-link";
   public static final String AVATAR_HEIGHT = "avatar-height";
   public static final String AVATAR_WIDTH = "avatar-width";
   public static final String AVATAR_MARGIN = "avatar-margin";
   public static final String USER_PROFILE = "user-profile";
   public static final String CONTEXT_PATH_FIELD = "@contextPath";
   public static final String NAME_FIELD = "@name";
   public static final String USERNAME_FIELD = "@username";
   public static final String EMAIL_FIELD = "@email";

   public static final String USERNAME_PARAM = "username";
   public static final String CREATOR = "@creator";
   public static final String MODIFIER = "@modifier";
   public static final String PAGE_OWNER = "@owner";
   public static final String SPACE_OWNER = "@space-owner";
   public static final String OTHER_PROFILE_FIELDS_PARAM = "other-profile-fields";

   @SuppressWarnings({ "rawtypes", "unchecked" })
   @Override
   public String execute (Map parameters, String body, ConversionContext conversionContext)
         throws MacroExecutionException
   {
      super.execute(parameters, body, conversionContext);

      BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

      User user = null;
      // @creator, @modifier, @owner and @space-owner are matched exactly and case-sensitively, and
      // any other set value is treated as a login name.
      String username = macroContext.stringValue(USERNAME_PARAM);
      if (CREATOR.equals(username)) {
         user = macroContext.getPage().getCreator();
      }
      else if (MODIFIER.equals(username)) {
         user = macroContext.getPage().getLastModifier();
      }
      else if (PAGE_OWNER.equals(username) || SPACE_OWNER.equals(username)) {
         // support Content Flow object
         Object contentFlow = macroContext.getVelocityContext().get("contentFlow");
         if (contentFlow != null) {
            // The method is looked up by name because contentFlow has no declared type here.
            // "@owner" calls pageContentOwner and "@space-owner" calls spaceContentOwner, each
            // with the current page passed as an AbstractPage.
            String methodName = PAGE_OWNER.equals(username) ? "pageContentOwner" : "spaceContentOwner";
            try {
               Method method = contentFlow.getClass().getMethod(methodName, AbstractPage.class);
               user = (User) method.invoke(contentFlow, macroContext.getPage());
            }
            catch (Exception ex) {
               // Any failure is logged at debug level and leaves the user null: a missing method,
               // an exception inside it, or a result that is not a User.
               BravelixLog.logDebug("Content Flow object does not have " + methodName + "(abstractPage) method.");
            }
         }
      }
      else {
         if (BravelixString.isSet(username))
            user = Confluence.getConfluenceUser(username);
         else 
            user = Confluence.getConfluenceUser();
      }

      // With no user, the template gets no user object, only a localized anonymous label under the
      // username key.
      if (user != null)
         macroContext.velocityContextAdd(USER, user);
      else
         macroContext.velocityContextAdd(USERNAME_PARAM, Confluence.getText("com.bravelix.themepress.user-info.anonymous"));
       
      
      String profileLinkText = macroContext.stringValue(PROFILE_LINK_TEXT, "com.bravelix.themepress.user-info.profile.default.text");
      
      if (user != null) {
         // replaceAll treats the placeholder as a regex, but it holds no special characters, so
         // "View @name" for full name Ann Lee becomes "View Ann Lee".
         profileLinkText = profileLinkText.replaceAll(NAME_FIELD, user.getFullName());
         profileLinkText = profileLinkText.replaceAll(USERNAME_FIELD, user.getName());
      } 
      macroContext.velocityContextAdd(PROFILE_LINK_TEXT_HTML, profileLinkText);
      
      String profileLink = macroContext.stringValue(CUSTOM_PROFILE_LINK, "com.bravelix.themepress.user-info.profile.default.url");
      // @contextPath is filled even without a user, but @username and @email are filled only when
      // one exists, so an anonymous render keeps those placeholders as written.
      profileLink = profileLink.replaceAll(CONTEXT_PATH_FIELD, Confluence.getContextPath());
      if (user != null) {
         profileLink = profileLink.replaceAll(USERNAME_FIELD, user.getName());
         profileLink = profileLink.replaceAll(EMAIL_FIELD, user.getEmail());
      }
      macroContext.velocityContextAdd(CUSTOM_PROFILE_LINK, profileLink);

      // give more information about the user
      if (macroContext.hasStringValue(OTHER_PROFILE_FIELDS_PARAM)) {
         // The field list is added whenever the parameter is set, but profile details only when
         // there is a user, so the template can get field names without values.
         macroContext.velocityContextAdd(OTHER_PROFILE_FIELDS_PARAM, macroContext.commaSeparatedListValue(OTHER_PROFILE_FIELDS_PARAM));
         if (user != null) {
            macroContext.velocityContextAdd(USER_PROFILE, Confluence.getUserProfileDetails(user));
         }
      }

      // Avatar height and width default to 80 pixels and the margin to "0px".
      macroContext.velocityContextAdd(AVATAR_HEIGHT, macroContext.pixelSize(AVATAR_HEIGHT, Long.valueOf(80)));
      macroContext.velocityContextAdd(AVATAR_WIDTH, macroContext.pixelSize(AVATAR_WIDTH, Long.valueOf(80)));
      macroContext.velocityContextAdd(AVATAR_MARGIN, macroContext.stringValue(AVATAR_MARGIN, "0px"));

      return renderTemplate(TEMPLATE_NAME, macroContext);
   }
}

/*
 * Moves one content macro to a new position in the page's storage-format body, then saves the page
 * and answers with JSON. The element is removed first. If it moved to another layer, the layer it
 * left is dropped when no blocks remain. The element is then placed next to the target, or
 * appended to the container when there is no target. Each edit changes the body text, so macros
 * are looked up again in the current text before the next edit. The page is saved only after the
 * element is confirmed present in the result. Columns are rebalanced before saving.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.PageDesignerResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class MovePageElementAction extends
    AbstractPageDesignActionSupport {

   /**
    * Id of the container macro; the element is appended to this container when no target id is
    * given.
    */
   protected String containerId;

   protected String containerType;

   protected String elementId;

   protected String elementType;

   /**
    * Id of the sibling macro that the element is placed beside; when it does not resolve, the
    * empty-container path is taken.
    */
   protected String targetId;

   protected String targetLayerId;

   /**
    * Any value that BravelixString.isSet accepts selects the other side of the target; the insert
    * call receives the negation of that check.
    */
   protected String after;

   @PermittedMethods({ HttpMethod.POST })
   public String execute() throws Exception {
      // The body is read once, and the three lookups below all search this original text.
      String body = Confluence.getBodyAsString(getPage());
      MacroDefinition moving = getPageWrapper().contentMacroFromStorageFormat(
            body, "content-" + getElementType(), getElementId());
      // The target is looked up with the element's own type, so it must be a macro of the same
      // kind as the one being moved.
      MacroDefinition target = getPageWrapper().contentMacroFromStorageFormat(
            body, "content-" + getElementType(), getTargetId());
      MacroDefinition container = getPageWrapper()
            .contentMacroFromStorageFormat(body, "content-" + getContainerType(),
                  getContainerId());
      // A missing target is allowed and only changes where the element goes, but a missing moving
      // element or container aborts before anything is changed.
      if (moving == null) {
         return setJSONError("Cannot find content-" + getElementType()
               + " macro " + getElementId() + " on " + getPage());
      }
      if (container == null) {
         return setJSONError("Cannot find content-" + getContainerType()
               + " macro " + getContainerId() + " on " + getPage());
      }
      // Removal comes first so that the layer check and the insert below see the page without the
      // element at its old spot.
      String newBody = MacroParser.removeMacroFromStorageFormat(getPage(), body,
            moving);
      // The layer is read from the post-removal body, so its body text no longer holds the moved
      // element.
      MacroDefinition layer = getPageWrapper().layerFromStorageFormat(newBody,
            getLayerId());
      if (layer == null) {
         return setJSONError("Cannot find content-layer macro " + getLayerId()
               + " on " + getPage());
      }
      // Only a move between different layers can empty the source layer. For example, moving the
      // last block out of a layer removes that whole layer macro from the body.
      if (!getLayerId().equals(getTargetLayerId())) {
         List<MacroDefinition> blocksRemaining = getPageWrapper()
               .blocksFromStorageFormat(layer.getBodyText());
         if (blocksRemaining.isEmpty()) {
            newBody = MacroParser.removeMacroFromStorageFormat(getPage(),
                  newBody, layer);
         }
      }
      if (target == null) {
         // target is null so insert into empty container
         container = MacroParser.firstMacroFromStorageFormat(getPage(), newBody,
               "content-" + getContainerType(), "id", getContainerId());
         // The container is cloned and its body set to the old body plus the moved macro, which
         // appends the element as its last child, then the old container is swapped for the clone.
         MacroDefinition newContainer = MacroParser.clone(container);
         MacroParser
               .setBody(newContainer, container.getBodyText()
                  + MacroParser.macroAsStorageFormat(getPage(), moving));
         newBody = MacroParser.replaceMacroInStorageFormat(getPage(), newBody,
               container, newContainer);
      } else {
         // The target is fetched again from the edited body for the same reason as the container
         // above.
         target = getPageWrapper().contentMacroFromStorageFormat(
               newBody, "content-" + getElementType(), getTargetId());
         newBody = MacroParser.insertMacroIntoStorageFormat(getPage(), newBody,
               moving, target, !BravelixString.isSet(getAfter()));
      }
      // If the element cannot be found after the insert, the action returns an error and the page
      // is never saved.
      if (getPageWrapper().contentMacroFromStorageFormat(newBody,
            "content-" + getElementType(), getElementId()) == null) {
         return setJSONError("There was a problem moving content-"
               + getElementType() + " macro " + getElementId());
      }
      newBody = getPageWrapper().rebalanceColumnsFromStorageFormat(newBody);
      // The version comment is built from the element type, so type "block" gives "block moved".
      Confluence.savePage(getPage(), newBody, getElementType() + " moved", false);
      List<MacroDefinition> elements = new ArrayList<MacroDefinition>();
      // The response lists the source layer, and also the target layer when the move crossed
      // layers, so the client can redraw both.
      elements.add(getPageWrapper().layer(getLayerId()));
      if (!getLayerId().equals(getTargetLayerId())) {
         elements.add(getPageWrapper().layer(getTargetLayerId()));
      }
      JSONObject json = PageDesignerResponse.jsonResponse(
          getPage(), true, elements, "move", isReload());
      // For elementType "block" and elementId "7", the id sent back is "content-block-7".
      json.put("id", "content-" + getElementType() + "-" + getElementId());
      setJSONResult(json);
      return SUCCESS;
   }

   @Override
   public String getAfter() {
      return after;
   }

   public String getContainerId() {
      return containerId;
   }

   public String getContainerType() {
      return containerType;
   }

   @Override
   public String getElementId() {
      return elementId;
   }

   @Override
   public String getElementType() {
      return elementType;
   }

   public String getTargetId() {
      return targetId;
   }

   public String getTargetLayerId() {
      return targetLayerId;
   }

   @Override
   @StrutsParameter
   public void setAfter(String after) {
      this.after = after;
   }

   @StrutsParameter
   public void setContainerId(String containerId) {
      this.containerId = containerId;
   }

   @StrutsParameter
   public void setContainerType(String containerType) {
      this.containerType = containerType;
   }

   @Override
   @StrutsParameter
   public void setElementId(String elementId) {
      this.elementId = elementId;
   }

   @Override
   @StrutsParameter
   public void setElementType(String elementType) {
      this.elementType = elementType;
   }

   @StrutsParameter
   public void setTargetId(String targetId) {
      this.targetId = targetId;
   }

   @StrutsParameter
   public void setTargetLayerId(String targetLayerId) {
      this.targetLayerId = targetLayerId;
   }
}

/*
 * Renders a page column. Its three colour parameters are converted first. When the column sits on
 * an ordinary page and did not come from a layout, the content of the matching layout column is
 * merged around the body, and the width and side columns may be set, before the column template is
 * rendered.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.toolkit.macros.BravelixColorHandlingMacro;
import com.bravelix.themepress.util.ThemePress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentColumnMacro extends BravelixColorHandlingMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/content-column.vm";

	@Override
	public synchronized String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);

		convertColorPaletteReference("background-color");
		convertColorPaletteReference("gradient-top-color");
		convertColorPaletteReference("gradient-bottom-color");

		try {
			// Architect pages are the layouts themselves, and columns flagged from-layout are
			// already layout content, so neither gets merged again.
			if (!ThemePress.isArchitectPage(getPage()) && !booleanValue("from-layout")) {
				// mergeLayoutColumn writes keys such as width and the side-column HTML into this
				// copy. The copy then replaces the context used for rendering, with the merged
				// body stored under body.
				Map contextCopy = new HashMap(getVelocityContext());
				body = mergeLayoutColumn(body, contextCopy);
				velocityContext = contextCopy;
				velocityContextAdd("body", body);
			}
		} catch (Exception ex) {
			BravelixLog.logError("Failed to process column macro for layout.", ex);
			throw new MacroExecutionException("Failed to process column macro for layout.", ex);
		}

		return renderTemplate(TEMPLATE_NAME);
	}

	/**
	 * Merge the layout sidebar in
	 */
	protected String mergeLayoutColumn(final String bodyArg, Map originalContext) throws Exception {
		// Returns the body unchanged when this column's id has no enclosing layer, or when no
		// layout merge layer exists at that layer's position. For example, a layer at position 2
		// against a layout with two merge layers (indexes 0 and 1) is left alone.
		String body = bodyArg;

		PageWrapper pageWrapper = PageWrapper.get(getPage());
		String columnID = stringValue("id");

		MacroDefinition myLayer = pageWrapper.layerMacroForColumn(columnID);

		if (myLayer == null) {
			return body;
		}

		int layerPosition = pageWrapper.positionForLayer(pageWrapper.getId(myLayer));

		// make sure there's a matching layout layer
		if (layerPosition == -1 || layerPosition >= pageWrapper.getLayoutLayerMergeMacros().size()) {
			return body;
		}

		MacroDefinition mergeLayer = (MacroDefinition) pageWrapper.getLayoutLayerMergeMacros().get(layerPosition);
		List<List<MacroDefinition>> allPageColumns = pageWrapper.groupColumnsFromLayer(myLayer);
		List<List<MacroDefinition>> allLayoutColumns = pageWrapper.groupColumnsFromLayer(mergeLayer);

		// adjust widths of columns of page
		List<MacroDefinition> mergedLeftColumns = pageWrapper.columnsWhenMerged(allPageColumns.get(0), allLayoutColumns.get(0), getPage());
		List<MacroDefinition> mergedRightColumns = pageWrapper.columnsWhenMerged(allPageColumns.get(2), allLayoutColumns.get(2), getPage());
		pageWrapper.column(columnID);

		// See if we need to add stuff to the left or right
		MacroDefinition layoutColumn = null;
		List<MacroDefinition> leftColumnsToAdd = pageWrapper.columnsToAdd(allPageColumns.get(0), allLayoutColumns.get(0));
		List<MacroDefinition> rightColumnsToAdd = pageWrapper.columnsToAdd(allPageColumns.get(2), allLayoutColumns.get(2));

		// See if we adjusted the width of the column
		float width = 0;
		MacroDefinition mainColumn = pageWrapper.mainColumnMacro(myLayer);
		// For the page's main column, the layout's main column supplies the width, and the
		// layout's extra left and right columns are rendered into the context to appear beside it.
		if (columnID.equals(pageWrapper.getId(mainColumn))) {
			// main column
			layoutColumn = pageWrapper.mainColumnMacro(mergeLayer);
			width = pageWrapper.columnWidth(layoutColumn);
			originalContext.put("leftColumnsFromLayoutHTML", pageWrapper.renderLayoutMacros(leftColumnsToAdd));
			originalContext.put("rightColumnsFromLayoutHTML", pageWrapper.renderLayoutMacros(rightColumnsToAdd));
			// The main column is not treated as a layout column.
			getParameters().remove("from-layout");
			originalContext.put("from-layout", false);
		} else {
			// A side column is searched first among the merged left columns, then the right. It
			// takes a width and layout blocks only when it is found and is marked as coming from
			// the layout.
			MacroDefinition columnMacro = pageWrapper.macroWithId(columnID, mergedLeftColumns);
			if (columnMacro == null) {
				columnMacro = pageWrapper.macroWithId(columnID, mergedRightColumns);
			}

			if (columnMacro != null && pageWrapper.isFromLayout(columnMacro)) {
				// updated column
				layoutColumn = columnMacro;
				width = pageWrapper.columnWidth(layoutColumn);
			}

		}

		// A width of zero means no layout column matched, so the template's own width stays.
		// Otherwise a width of 25 becomes "25.0%".
		if (width > 0) {
			originalContext.put("width", Float.toString(width) + "%");
		}

		// Wrap the body with the blocks of the layout column
		List<List<MacroDefinition>> allLayoutBlocks = pageWrapper.groupBlocksFromLayoutColumn(layoutColumn);
		if (allLayoutBlocks != null) {
			// Block group 0 of the layout column is rendered before the page body and group 1
			// after it.
			body = pageWrapper.renderLayoutMacros(allLayoutBlocks.get(0)) + body + pageWrapper.renderLayoutMacros(allLayoutBlocks.get(1));
		}

		return body;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}

package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.toolkit.macros.BravelixColorHandlingMacro;
import com.bravelix.themepress.util.ThemePress;

import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ContentColumnMacro extends BravelixColorHandlingMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/content-column.vm";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
		throws MacroExecutionException
	{
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		macroContext.velocityContextAdd("isRemote", Confluence.isRemotePageView());

		convertColorPaletteReference("background-color", macroContext);
		convertColorPaletteReference("gradient-top-color", macroContext);
		convertColorPaletteReference("gradient-bottom-color", macroContext);

		// A column is merged with the layout only when it is not on an architect page, did not
		// come from the layout, and is not a remote view. Remote views still get the body put in
		// the context.
		try
		{
			if (!ThemePress.isArchitectPage(macroContext.getPage()))
			{
				if (!macroContext.booleanValue("from-layout"))
				{
					if (!Confluence.isRemotePageView())
					{
						body = mergeLayoutColumn(body, macroContext);
					}
					// The body becomes part of the column
					macroContext.velocityContextAdd("body", body);
				}
			}
		}
		catch (Exception ex)
		{
			// Every failure in this block is logged and then rethrown as a
			// MacroExecutionException, so the template is not rendered.
			BravelixLog.logError("Failed to process column macro for layout.", ex);
			throw new MacroExecutionException("Failed to process column macro for layout.", ex);
		}

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	/**
	 * Add any columns specified in the layout macro to this column, if the column on the layout macro is the current column
	 */
	@SuppressWarnings("unchecked")
	protected String mergeLayoutColumn(String body, BravelixMacroContext macroContext)
		throws Exception
	{
		// This is the live velocity context map, so the puts below change what the template
		// receives.
		Map originalContext = macroContext.getVelocityContext();
		PageWrapper pageWrapper = PageWrapper.get(macroContext.getPage());
		String columnID = macroContext.stringValue("id");
		MacroDefinition myLayer = pageWrapper.layerMacroForColumn(columnID);
		// If no layer holds this column, or the layer has no counterpart in the layout, the body
		// comes back unchanged.
		if (myLayer == null)
		{
			return body;
		}

		// find layout layer which corresponds to theirs
		int layerPosition = pageWrapper.positionForLayer(pageWrapper.getId(myLayer));
		if (layerPosition == -1 ||
			layerPosition >= pageWrapper.getLayoutLayerMergeMacros().size())
		{
			return body;
		}
		MacroDefinition mergeLayer = pageWrapper.getLayoutLayerMergeMacros().get(layerPosition);

		// Get columns from both lists. They should be in the same order
		List<List<MacroDefinition>> allPageColumns = pageWrapper.groupColumnsFromLayer(myLayer);
		List<List<MacroDefinition>> allLayoutColumns = pageWrapper.groupColumnsFromLayer(mergeLayer);

		// Columns just before and just after the main column, merged with those of the layout
		List<MacroDefinition> mergedLeftColumns = pageWrapper.columnsWhenMerged(
			allPageColumns.get(0), allLayoutColumns.get(0), macroContext.getPage());
		List<MacroDefinition> mergedRightColumns = pageWrapper.columnsWhenMerged(
			allPageColumns.get(2), allLayoutColumns.get(2), macroContext.getPage());
		MacroDefinition layoutColumn = null;

		// Columns from the layout which were not already merged with columns on this layer
		List<MacroDefinition> leftColumnsToAdd = pageWrapper.columnsToAdd(
			allPageColumns.get(0), allLayoutColumns.get(0));
		List<MacroDefinition> rightColumnsToAdd = pageWrapper.columnsToAdd(
			allPageColumns.get(2), allLayoutColumns.get(2));

		// Get the layout column which corresponds to this one, which may (or may not) have some blocks in it
		float width = 0;
		MacroDefinition mainColumn = pageWrapper.mainColumnMacro(myLayer);

		// If we are the main column, also render any additional columns
		if (mainColumn != null && columnID.equals(pageWrapper.getId(mainColumn)))
		{
			layoutColumn = pageWrapper.mainColumnMacro(mergeLayer);
			width = pageWrapper.columnWidth(layoutColumn);
			originalContext.put("leftColumnsFromLayoutHTML", pageWrapper.renderLayoutMacros(leftColumnsToAdd));
			originalContext.put("rightColumnsFromLayoutHTML", pageWrapper.renderLayoutMacros(rightColumnsToAdd));
			macroContext.getParameters().remove("from-layout");
			originalContext.put("from-layout", false);
		}
		else
		{
			// A column that is not the main one takes its width from a merged left or right
			// column, but only when that column came from the layout.
			MacroDefinition columnMacro = pageWrapper.macroWithId(columnID, mergedLeftColumns);
			if (columnMacro == null)
			{
				columnMacro = pageWrapper.macroWithId(columnID, mergedRightColumns);
			}
			if ((columnMacro != null) && pageWrapper.isFromLayout(columnMacro))
			{
				layoutColumn = columnMacro;
				width = pageWrapper.columnWidth(layoutColumn);
			}
		}

		// add width parameter, if it was on the column
		if (width > 0)
		{
			// Example: a width of 25.0 becomes "25.0%".
			originalContext.put("width", Float.toString(width) + "%");
		}

		// Get any blocks which are in the column already
		List<List<MacroDefinition>> allLayoutBlocks = pageWrapper.groupBlocksFromLayoutColumn(layoutColumn);
		// Blocks at layout index 0 are placed before the page body and blocks at index 1 after it.
		// A null result, for example when no layout column was found, leaves the body as it is.
		if (allLayoutBlocks != null)
		{
			body = pageWrapper.renderLayoutMacros(allLayoutBlocks.get(0))
				+ body
					+ pageWrapper.renderLayoutMacros(allLayoutBlocks.get(1));
		}
		return body;
	}

	public Macro.OutputType getOutputType()
	{
		return Macro.OutputType.INLINE;
	}
}

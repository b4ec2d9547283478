/* Stand-in for the Zen Foundation plug-in (the older theme that the migrator reads): the brands installed, one folder each. */
package com.zenfoundation.theme.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BrandProperties {

	/** The brand folders' names, sorted. */
	public static List<String> getAvailableBrands() {
		List<String> brands = new ArrayList<>();
		File[] folders = BrandPlugin.getBrandsDirectory().listFiles(File::isDirectory);
		if (folders != null) {
			for (File folder : folders) {
				brands.add(folder.getName());
			}
		}
		brands.sort(null);
		return brands;
	}
}

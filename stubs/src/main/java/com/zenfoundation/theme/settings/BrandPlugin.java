/*
 * Stand-in for the Zen Foundation plug-in (the older theme that the migrator reads): a brand, a
 * folder under the host's home, zen/brands/<name>, holding brand.properties (the brand's
 * property values), images/, gradients/, css/ and scripts/.
 */
package com.zenfoundation.theme.settings;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.spring.container.ContainerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class BrandPlugin {

	protected final Properties properties = new Properties();

	protected BrandPlugin(String brandName) {
		File file = new File(getBrandDirectory(brandName), "brand.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
	}

	public static BrandPlugin getPlugin(String brandName) {
		return new BrandPlugin(brandName);
	}

	/** The brand's value of the property; null when it sets none. */
	public String get(String key) {
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}

	protected static File getBrandsDirectory() {
		return new File(((BootstrapManager) ContainerManager.getComponent("bootstrapManager")).getConfluenceHome(), "zen/brands");
	}

	public static File getBrandDirectory(String brandName) {
		return new File(getBrandsDirectory(), brandName);
	}

	public static File getImageDirectory(String brandName) {
		return new File(getBrandDirectory(brandName), "images");
	}

	public static File getGradientsDirectory(String brandName) {
		return new File(getBrandDirectory(brandName), "gradients");
	}

	public static File getImageLocation(String brandName, String fileName) {
		return new File(getImageDirectory(brandName), fileName);
	}
}

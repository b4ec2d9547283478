/*
 * Wraps a Marketplace plugin license from the plugin license storage manager and exposes its
 * fields as plain values and display strings. The static methods read a license from the manager,
 * check it, store a raw key in it or remove it. A missing storage plugin is logged and treated as
 * no license. The instance methods unwrap the license's optional fields to a value or null. They
 * also format dates and remaining periods, and choose expiry or maintenance fields depending on
 * whether the license is an evaluation.
 */
package com.bravelix.core.confluence;

import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.Partner;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.bravelix.core.log.BravelixLog;

import java.util.Formatter;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class MarketplaceLicense
	{
	/**
	 * Joda-Time pattern used by formatDate: day without padding, full month name and year.
	 */
	protected static final String DATE_FORMAT = "d MMMM YYYY";
	protected PluginLicense license;

	/**
	 * Returns null when neither an already parsed license nor a raw key that validates is found,
	 * or when the storage plugin cannot be resolved.
	 */
	public static MarketplaceLicense getMarketplaceLicense(
		ThirdPartyPluginLicenseStorageManager manager)
		{
		try
			{
			// An already parsed license takes priority; the loop returns on its first element, so
			// it acts as "if present".
			for (PluginLicense homebrewLicense : manager.getLicense())
				{
				MarketplaceLicense marketplaceLicense = new MarketplaceLicense(
					homebrewLicense);
				return marketplaceLicense;
				}

			// Fallback: validate the stored raw key, and wrap the first license that validation
			// yields.
			for (String rawLicense : manager.getRawLicense())
				{
				for (PluginLicense validLicense : manager
					.validateLicense(rawLicense))
					{
					MarketplaceLicense marketplaceLicense = new MarketplaceLicense(
						validLicense);
					return marketplaceLicense;
					}
				}
			}
		catch (PluginLicenseStoragePluginUnresolvedException e)
			{
			BravelixLog
				.logError("Atlassian Marketplace error: ThirdPartyPluginLicenseStorageManager not installed or not found.",
					e);
			}
		return null;
		}

	public static boolean hasLicense(
		ThirdPartyPluginLicenseStorageManager manager)
		{
		return getMarketplaceLicense(manager) != null;
		}

	public static boolean isValidLicense(
		ThirdPartyPluginLicenseStorageManager manager)
		{
		// Short-circuit order matters, because the second lookup is dereferenced and is only
		// reached after hasLicense has seen a non-null result.
		return hasLicense(manager)
			&& getMarketplaceLicense(manager).isValid();
		}

	public static void removeLicense(
		ThirdPartyPluginLicenseStorageManager manager)
		{
		try
			{
			// The raw key is removed only when a license can actually be read.
			if (hasLicense(manager))
				{
				manager.removeRawLicense();
				}
			}
		catch (PluginLicenseStoragePluginUnresolvedException e)
			{
			BravelixLog
				.logError("Atlassian Marketplace error: ThirdPartyPluginLicenseStorageManager not installed or not found.",
					e);
			}
		}

	/*
	 * See if the license key passed in validates. This doesn't work with
	 * UPM 2.0; there the user has to use the plugin manager instead.
	 */

	public static boolean setLicenseKey(
		ThirdPartyPluginLicenseStorageManager manager,
		String licenseKey)
		{
		/* Try to use the user-supplied license key. */
		try
			{
			// Store the key first, then re-read through getMarketplaceLicense; the result is true
			// only if a license can now be obtained.
			manager.setRawLicense(licenseKey);
			return hasLicense(manager);
			}
		catch (PluginLicenseStoragePluginUnresolvedException e)
			{
			BravelixLog
				.logError("Atlassian Marketplace error: ThirdPartyPluginLicenseStorageManager not installed or not found.",
					e);
			}
		catch (UnsupportedOperationException e)
			{
			BravelixLog
				.logError("Atlassian Marketplace error: Attempt to manually validate raw license with UPM 2.0. Use the plugin manager instead.");
			// Rethrown after logging so the caller can tell this case apart from an ordinary
			// failure, which returns false.
			throw e;
			}
		catch (Exception e)
			{
			BravelixLog.logError(e.getMessage());
			}
		return false;
		}

	public MarketplaceLicense(PluginLicense newLicense)
		{
		setLicense(newLicense);
		}

	public String formatDate(DateTime aDate)
		{
		return aDate.toString(DATE_FORMAT);
		}

	public String formatPeriod(Period aPeriod)
		{
		try
			{
			StringBuilder builder = new StringBuilder();
			// The Formatter writes into the same builder, so appends and formatted fields land in
			// order.
			Formatter formatter = new Formatter(builder, Locale.US);

			/* Show days if there are days. */
			int days = aPeriod.getDays();
			// Example: 3 days gives "3 days left", 1 day gives "1 day left"; with zero days, 2h 5m
			// 9s gives "2:05:09 left".
			if (days > 0)
				{
				builder.append(Math.abs(days));
				builder.append(" day");
				if (days > 1)
					{
					builder.append("s");
					}
				}
			/* Or show hours:minutes:seconds otherwise. */
			else
				{
				// Hours are not padded; minutes and seconds are zero-padded to two digits.
				builder.append(Math.abs(aPeriod.getHours()));
				builder.append(":");
				formatter.format("%1$02d", Math.abs(aPeriod.getMinutes()));
				builder.append(":");
				formatter.format("%1$02d", Math.abs(aPeriod.getSeconds()));
				}

			/* Now add 'ago' or 'left' depending if it's negative or positive. */
			builder.append(aPeriod.toStandardDuration().getMillis() < 0
				? " ago"
				: " left");

			return builder.toString();
			}
		catch (Exception e)
			{
			// Any failure while formatting, including converting the period to a duration, yields
			// an empty string rather than an exception.
			BravelixLog.logError("Couldn't format period " + aPeriod);
			return "";
			}
		}

	public Iterable<Contact> getContacts()
		{
		return getLicense().getContacts();
		}

	public DateTime getCreationDate()
		{
		return getLicense().getCreationDate();
		}

	public String getDescription()
		{
		return getLicense().getDescription();
		}

	public DateTime getExpiryDate()
		{
		// Returns the date if the Option holds one, otherwise null; the other Option getters below
		// follow the same pattern.
		for (DateTime date : getLicense().getExpiryDate())
			{
			return date;
			}
		return null;
		}

	public String getFormattedCreationDate()
		{
		return formatDate(getCreationDate());
		}

	public Option<LicenseError> getErrors()
		{
		return getLicense().getError();
		}

	public String getFormattedExpiryDate()
		{
		// Evaluation licenses show the license expiry; the maintenance variants below show text
		// only for non-evaluation licenses, and each returns "" otherwise.
		return isEvaluation() ? formatDate(getExpiryDate()) : "";
		}

	public String getFormattedMaintenanceExpiryDate()
		{
		return isEvaluation() ? "" : formatDate(getMaintenanceExpiryDate());
		}

	public String getFormattedPurchaseDate()
		{
		return formatDate(getPurchaseDate());
		}

	public String getFormattedTimeBeforeExpiry()
		{
		return isEvaluation() ? formatPeriod(getTimeBeforeExpiry()) : "";
		}

	public String getFormattedTimeBeforeMaintenanceExpiry()
		{
		return isEvaluation()
			? ""
			: formatPeriod(getTimeBeforeMaintenanceExpiry());
		}

	public PluginLicense getLicense()
		{
		return license;
		}

	public LicenseType getLicenseType()
		{
		return license.getLicenseType();
		}

	public String getLicenseTypeName()
		{
		// Takes the text between the first '<' and the last '>' of the type's string form; for a
		// string such as "X<COMMERCIAL>" this gives "COMMERCIAL", and with no brackets it gives
		// null.
		Pattern pattern = Pattern.compile("<(.+)>");
		Matcher matcher = pattern.matcher(getLicenseType().toString());
		return matcher.find() ? matcher.group(1) : null;
		}

	public Integer getLicenseVersion()
		{
		for (Integer version : getLicense().getLicenseVersion())
			{
			return version;
			}
		return null;
		}

	public DateTime getMaintenanceExpiryDate()
		{
		for (DateTime date : getLicense().getMaintenanceExpiryDate())
			{
			return date;
			}
		return null;
		}

	public Integer getMaximumNumberOfUsers()
		{
		for (Integer max : getLicense().getMaximumNumberOfUsers())
			{
			return max;
			}
		return null;
		}

	public Organization getOrganization()
		{
		return getLicense().getOrganization();
		}

	public Partner getPartner()
		{
		for (Partner partner : getLicense().getPartner())
			{
			return partner;
			}
		return null;
		}

	public String getPluginKey()
		{
		return getLicense().getPluginKey();
		}

	public String getPluginName()
		{
		return getLicense().getPluginName();
		}

	public DateTime getPurchaseDate()
		{
		return getLicense().getPurchaseDate();
		}

	public String getServerId()
		{
		return getLicense().getServerId();
		}

	public String getSupportEntitlementNumber()
		{
		for (String sen : getLicense().getSupportEntitlementNumber())
			{
			return sen;
			}
		return null;
		}

	public Period getTimeBeforeExpiry()
		{
		for (Period period : getLicense().getTimeBeforeExpiry())
			{
			return period;
			}
		return null;
		}

	public Period getTimeBeforeMaintenanceExpiry()
		{
		for (Period period : getLicense().getTimeBeforeMaintenanceExpiry())
			{
			return period;
			}
		return null;
		}

	public boolean isEvaluation()
		{
		return getLicense().isEvaluation();
		}

	public boolean isMaintenanceExpired()
		{
		return getLicense().isMaintenanceExpired();
		}

	public boolean isSubscription()
		{
		return getLicense().isSubscription();
		}

	public boolean isUnlimitedNumberOfUsers()
		{
		return getLicense().isUnlimitedNumberOfUsers();
		}

	public boolean isValid()
		{
		return getLicense().isValid();
		}

	protected void setLicense(PluginLicense newLicense)
		{
		license = newLicense;
		}
	}

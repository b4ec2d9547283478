/* Stand-in for the Confluence host: a plug-in licence as the licence services would describe it. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;
import org.joda.time.Period;

public interface PluginLicense {

	Iterable<Contact> getContacts();

	DateTime getCreationDate();

	String getDescription();

	Option<LicenseError> getError();

	Option<DateTime> getExpiryDate();

	LicenseType getLicenseType();

	Option<Integer> getLicenseVersion();

	Option<DateTime> getMaintenanceExpiryDate();

	Option<Integer> getMaximumNumberOfUsers();

	Organization getOrganization();

	Option<Partner> getPartner();

	String getPluginKey();

	String getPluginName();

	DateTime getPurchaseDate();

	String getServerId();

	Option<String> getSupportEntitlementNumber();

	Option<Period> getTimeBeforeExpiry();

	Option<Period> getTimeBeforeMaintenanceExpiry();

	boolean isEvaluation();

	boolean isMaintenanceExpired();

	boolean isSubscription();

	boolean isUnlimitedNumberOfUsers();

	boolean isValid();
}

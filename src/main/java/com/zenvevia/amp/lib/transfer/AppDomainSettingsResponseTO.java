/*
 * Answer listing changed and deleted AppDomainSettings rows, each row a name and value with an id
 * and revision.
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the AppDomainSettings table.
 */
public class AppDomainSettingsResponseTO extends AbstractResponseTO<AppDomainSettingsResponseTO.AppDomainSettingTO> {

	/**
	 * Only id and revision are exposed, through the ObjectTO overrides; name and value have no
	 * getters here.
	 */
	public static class AppDomainSettingTO extends ObjectTO {
		private int id;
		private String name;
		private String value;
		private int revision;

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getRevision() {
			return revision;
		}
	}
}

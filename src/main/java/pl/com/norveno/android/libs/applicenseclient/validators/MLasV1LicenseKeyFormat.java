/*
 * Checks and formats license keys written as hex strings that must decode to exactly 16 bytes,
 * with dashes ignored.
 */
package pl.com.norveno.android.libs.applicenseclient.validators;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;

public class MLasV1LicenseKeyFormat implements LicenseKeyFormat {

	@Override
	public boolean validateLicenseKey(String licenseKey) {
		if (StringUtils.isNullOrEmpty(licenseKey)) {
			return false;
		}
		
		// Dashes are stripped before decoding, so grouped and ungrouped keys validate alike; a
		// decode failure returns false.
		licenseKey = licenseKey.replace("-", "");
		
		byte[] licenseKeyBytes = null;
		try {
			licenseKeyBytes = HexStringByteConverter.toBytes(licenseKey);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return licenseKeyBytes.length == 16; 
	}

	@Override
	public String formatLicenseKey(String licenseKey) {
		if (!validateLicenseKey(licenseKey)) {
			return null;
		}
		licenseKey = licenseKey.replace("-", "");
		// Invalid keys have already returned null. The digits are regrouped as 8-4-4-4 plus the
		// rest, so a 32-digit key comes out as 8-4-4-4-12.
		return String.format("%s-%s-%s-%s-%s",
				licenseKey.substring(0, 8),
				licenseKey.substring(8, 12),
				licenseKey.substring(12, 16),
				licenseKey.substring(16, 20),
				licenseKey.substring(20));
	}

}

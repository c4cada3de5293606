/*
 * Three callbacks, each given the tapped attribute: scan a QR or barcode into it, open its
 * multimedia, or add a new multimedia item.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import pl.com.norveno.android.amldata.LayerAttributeValue;

/**
 * Implemented by the activity that shows survey attribute rows (SurveyAttributesViewHelper): the
 * rows of multimedia and scanner attributes hand their taps on to it.
 */
public interface SurveyAttributesListener {
	void openQrBarcodeScanner(LayerAttributeValue attribute);

	void openMultimediaAttribute(LayerAttributeValue attribute);

	void addNewMultimediaItem(LayerAttributeValue attribute);
}

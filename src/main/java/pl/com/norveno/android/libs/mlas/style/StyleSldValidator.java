package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import mf.javax.xml.transform.stream.StreamSource;
import mf.org.apache.xerces.jaxp.validation.XMLSchemaFactory;

import org.xml.sax.SAXException;

/**
 * Checks SLD text against a bundled XSD to decide whether the styler can edit that style.
 */
public class StyleSldValidator {

  private static final String STYLER_VALIDATOR_FILE = "styler_validator.xsd";
  private static final String TAG = "StyleSldValidator";
  private static final boolean DEBUG = false;

  /**
   * Validate sld format to check if we can support the format on styler.
   * @param context - application context
   * @param sld - sld style to validate
   * @return boolean true when the style is supported, false if not
   * @throws IOException
   */
  public static boolean styleSupportedByStyler(Context context, String sld) throws IOException {

    try {
      // The SLD string is encoded with the platform default charset before it is parsed.
      StreamSource xmlFile = new StreamSource(new ByteArrayInputStream(sld.getBytes()));
      // The schema is read from the app assets; a missing asset raises IOException, which the
      // caller must handle.
      StreamSource schemaFile = new StreamSource(context.getAssets().open(STYLER_VALIDATOR_FILE));
      XMLSchemaFactory factory = new XMLSchemaFactory();
      factory.newSchema(schemaFile).newValidator().validate(xmlFile);
    } catch (SAXException exception) {
      return false;
    }
    return true;
  }
}

/*
 * Turns a proj.4 parameter string into a proj4j CoordinateReferenceSystem and transforms
 * coordinate arrays in place between two such systems. Before parsing, the first "+init=file:code"
 * token is replaced by the definition that readInit finds for code in that file, which
 * Proj4FileFinder locates. Register the init directory with Proj4FileFinder before constructing a
 * PJ that uses +init, otherwise the bare file name is opened relative to the working directory.
 * Bad definitions fail at construction with IllegalArgumentException, and points that cannot be
 * transformed fail with PJException.
 */
package org.rennetor;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A coordinate reference system given by a proj.4 definition. "+init=file:code" takes the
 * definition of code from the init file that {@link Proj4FileFinder} finds. Transformations are
 * computed by proj4j; coordinates of geographic systems are in degrees.
 */
public class PJ {

    /**
     * Group 1 is the init file name and group 2 the code, both limited to word characters; only
     * the first match is expanded.
     */
    private static final Pattern INIT = Pattern.compile("\\+init=(\\w+):(\\w+)");
    private static final CRSFactory FACTORY = new CRSFactory();

    private final String definition;
    private final CoordinateReferenceSystem crs;

    /**
     * @throws IllegalArgumentException when the definition cannot be read
     */
    public PJ(String definition) {
        if (definition == null || definition.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty projection definition");
        }
        // The text is kept as given, +init token included, so getDefinition returns the unexpanded
        // form.
        this.definition = definition;
        String params = definition;
        Matcher m = INIT.matcher(definition);
        if (m.find()) {
            // Spaces around the inserted text keep it apart from neighbouring parameters; trim
            // then removes the extra space at the ends.
            params = definition.replace(m.group(), " " + readInit(m.group(1), m.group(2)) + " ");
        }
        try {
            this.crs = FACTORY.createFromParameters(null, params.trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid projection definition: " + definition, e);
        }
    }

    public String getDefinition() {
        return definition;
    }

    /**
     * Transforms points in place from this system to target.
     *
     * @param dimension values per point (2 or 3, the third being the height)
     * @param offset    index of the first value
     * @param count     number of points
     */
    public void transform(PJ target, int dimension, double[] coordinates, int offset, int count) throws PJException {
        // The transform is built per call. Point i starts at offset + i * dimension, so dimension
        // 3, offset 1 and count 2 cover indices 1 to 3 and 4 to 6.
        BasicCoordinateTransform transform = new BasicCoordinateTransform(crs, target.crs);
        ProjCoordinate src = new ProjCoordinate();
        ProjCoordinate dst = new ProjCoordinate();
        for (int i = 0; i < count; i++) {
            int k = offset + i * dimension;
            src.x = coordinates[k];
            src.y = coordinates[k + 1];
            // For 2-value points the height is NaN.
            src.z = dimension > 2 ? coordinates[k + 2] : Double.NaN;
            try {
                transform.transform(src, dst);
            } catch (RuntimeException e) {
                throw new PJException(String.valueOf(e.getMessage()));
            }
            // A NaN or infinite x or y stops the loop with the 0-based point number; earlier
            // points have already been overwritten.
            if (Double.isNaN(dst.x) || Double.isNaN(dst.y) || Double.isInfinite(dst.x) || Double.isInfinite(dst.y)) {
                throw new PJException("Point " + i + " cannot be transformed");
            }
            coordinates[k] = dst.x;
            coordinates[k + 1] = dst.y;
            if (dimension > 2) {
                // When proj4j gives no height, the source height is written back unchanged.
                coordinates[k + 2] = Double.isNaN(dst.z) ? src.z : dst.z;
            }
        }
    }

    /**
     * Returns the rest of the first trimmed line that starts with "<code>", with every "<>"
     * removed and the text trimmed. So "<abc> +proj=longlat <>" gives "+proj=longlat" for code
     * abc. An unreadable file and a missing code both raise IllegalArgumentException.
     */
    private static String readInit(String file, String code) {
        String path = Proj4FileFinder.findFilePath(file);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String prefix = "<" + code + ">";
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                line = line.trim();
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length()).replace("<>", "").trim();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read init file " + path, e);
        }
        throw new IllegalArgumentException("No definition of " + file + ":" + code);
    }
}

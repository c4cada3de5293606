/*
 * Finds and removes raster layers that are backed by external geopackages, meaning geopackages
 * whose stored db name contains a path separator. Each operation first copies the meta database
 * into a new UUID-named directory under the cache path and opens that copy with
 * ProjectMetaOpenHelper, so the project's own file is only read. hasExternalGpkg deletes its copy
 * when it is done. prepareMetaWithoutExternalGpkg returns its edited copy for the caller to use.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.UUID;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MetaProjectEditor {

    /**
     * @param anyProjectName project that needs to checked if it uses external geopackages (with path contained in db name)
     * @return true if project uses external geopackage
     */
    public static boolean hasExternalGpkg(Activity invoker, String anyProjectName) throws SQLException, IOException {
        File tmpMetaDb = prepareTempMetaLocation();
        ProjectMetaOpenHelper projectMeta = null;
        try {
            FileHelper.copy(
                    new File(
                            new File(AppProperties.getInstance().getProjectsPath(), anyProjectName),
                            getMetaDbName()
                    ),
                    tmpMetaDb
            );
            projectMeta = new ProjectMetaOpenHelper(invoker, tmpMetaDb);

            for(GeoPackage gp : projectMeta.getDao(GeoPackage.class).queryForAll()) {
                // Returns on the first match; a db name such as 'maps.gpkg' counts as internal,
                // while one containing a directory part counts as external.
                if(gp.getDbName().contains(File.separator)) {
                    return true;
                }
            }

        } finally {
            if(projectMeta != null) {
                projectMeta.close();
            }
            // A copy is removed only if it lies under the cache path, and its whole UUID parent
            // directory is removed with it.
            if( tmpMetaDb.exists() && tmpMetaDb.getAbsolutePath().startsWith(AppProperties.getInstance().getCachePath()) )
                FileHelper.deleteDirectoryWithContent(tmpMetaDb.getParentFile());
        }

        return false;
    }

    private static String getMetaDbName() {
        // Only the file name of the configured meta db path is used, so each copy has the same
        // name as the live database.
        return new File(AppProperties.getInstance().getMetaDbPath()).getName();
    }

    /**
     * Copy given project meta db to a temporary directory in cache and delete all layers using external geopackages (with path contained in filename)
     * @return copy of the meta db without layers using external geopackages
     */
    public static File prepareMetaWithoutExternalGpkg(Activity invoker, File projectDbDirectory) throws SQLException, IOException {
        File tmpMetaDb = prepareTempMetaLocation();
        ProjectMetaOpenHelper projectMeta = null;
        try {
            // The file passed as projectDbDirectory is copied to the temp location; that copy is
            // not removed here and belongs to the caller.
            FileHelper.copy(projectDbDirectory, tmpMetaDb);
            projectMeta = new ProjectMetaOpenHelper(invoker, tmpMetaDb);

            // The LIKE pattern with the separator between two '%' signs is the SQL form of the
            // contains(File.separator) test in hasExternalGpkg, limited to GP_RASTER layers.
            GenericRawResults<Layer> layersWithFullPathGpkgs =
                    projectMeta.getDao(Layer.class).queryRaw("SELECT l.id, l.type, l.name, l.alterable, l.layer_data_id " +
                            "FROM layer as l " +
                            "JOIN layer_raster_geo_package AS lrg on lrg.id = l.layer_data_id " +
                            "JOIN geo_package AS gp on gp.id = lrg.db_id " +
                            "WHERE type = 'GP_RASTER' and gp.db_name like '%" + File.separator + "%'",
                            new RawRowMapper<Layer>() {
                                @Override
                                public Layer mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                                    Layer res = new Layer();

                                    // The column indices follow the SELECT order: id, type, name,
                                    // alterable, layer_data_id.
                                    res.setId(Integer.parseInt(resultColumns[0]));
                                    res.setType(resultColumns[1]);
                                    res.setName(resultColumns[2]);
                                    res.setAlterable(Integer.parseInt(resultColumns[3]));
                                    // This layer data is a stub that carries only its id;
                                    // deleteLayer loads the full row before using it.
                                    LayerData data = new LayerRasterGeoPackage();
                                    data.setId(Integer.parseInt(resultColumns[4]));
                                    res.setData(data);

                                    return res;
                                }
                            });

            // Layers are deleted one at a time, so the shared-geopackage count in deleteLayer
            // takes earlier deletions into account.
            for(Layer l : layersWithFullPathGpkgs.getResults()) {
                deleteLayer(projectMeta, l);
            }

        } finally {
            if(projectMeta != null) {
                projectMeta.close();
            }
        }
        return tmpMetaDb;
    }

    private static void deleteLayer(ProjectMetaOpenHelper projectMeta, Layer toDelete) throws SQLException {

        // Replaces the stub from the raw query with the stored LayerRasterGeoPackage, whose db is
        // needed below to find the geopackage.
        toDelete.setData(((LayerData) projectMeta.getDaoFor(LayerRasterGeoPackage.class).queryForId(toDelete.getLayerDataId())));
        LayerRasterGeoPackage layerGp = (LayerRasterGeoPackage)toDelete.getData();

        // map references to the layer are removed explicitly before the layer itself
        DeleteBuilder<MapLayer, Integer> db = projectMeta.getDaoFor(MapLayer.class).deleteBuilder();
        db.where().eq("layer_id", toDelete.getId());
        db.delete();

        projectMeta.getDaoFor(Layer.class).delete(toDelete);
        projectMeta.getDaoFor(LayerRasterGeoPackage.class).delete(layerGp);

        // drop the geopackage once no layer uses it any more
        GeoPackage gp = projectMeta.getDaoFor(GeoPackage.class)
                .queryBuilder().selectColumns("id")
                .where().eq("db_name", layerGp.getDb().getDbName()).queryForFirst();
        // If two layers share one geopackage, deleting the first leaves a count of 1 and the
        // geopackage is kept; deleting the second leaves 0 and the geopackage is removed.
        long usingGpLyaersGount = projectMeta.getDaoFor(LayerRasterGeoPackage.class).queryBuilder().where().eq("db_id", gp.getId()).countOf();
        if(0 == usingGpLyaersGount) {
            projectMeta.getDaoFor(GeoPackage.class).delete(gp);
        }
    }

    private static File prepareTempMetaLocation() {
        // A random UUID gives each call its own directory under the cache path; the result of
        // mkdirs is ignored.
        File tmpDir = new File(AppProperties.getInstance().getCachePath(), UUID.randomUUID().toString());
        //noinspection ResultOfMethodCallIgnored
        tmpDir.mkdirs();
        return new File(tmpDir,getMetaDbName());
    }
}

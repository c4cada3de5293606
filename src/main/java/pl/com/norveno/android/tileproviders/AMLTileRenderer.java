/*
 * Draws styled vector map layers onto an Android Canvas and collects their labels for a later
 * pass. getGeometriesToDraw turns the rules that fit the current scale into filter conditions and
 * label parameters, then asks AMLDatabase for an iterator of geometry rows. drawVectorsOnBitmap
 * walks that iterator, picks each row's Rule, and sends each geometry by type to the
 * AMLDrawOnCanvas helpers, while it gathers label data into a list. The drawLabelsOnCanvas
 * overloads draw those labels afterwards, using a Quadtree of placed labels that is either shared
 * by all layers or fresh for each layer. countScale is a separate static scale helper, and
 * cancellation or iterator failure surfaces as DoNotContinueException.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Canvas;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.index.SpatialIndex;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.EmptyDrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.amldata.GeometryWithLabelRow;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.drawing.AMLLabelData;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.LabelRotation;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelParam;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelSingleParam;

/**
 * The class holds no instance fields, so every method works only on its arguments and on the
 * static constants.
 */
@SuppressWarnings("unused")
public class AMLTileRenderer {
	private static final String TAG = AMLTileRenderer.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Number of inches in one meter (1 / 0.0254), used to turn the measured ground distance into
	 * inches.
	 */
	private static final double inchesPerMeter = 39.3700787;
	
	
	/**
	 * @param length - Map's width in pixels
	 * @param density  - screen's density
	 * @param extent - extent of displayed map
	 * @param mapRef - reference system of the map
	 * @return Map scale: how many inches on map are represented by one inch on screen.
	 */
	public static double countScale( int length, float density, MapExtent extent, MapReferenceSystem mapRef) {
		// Y of the extent's middle, so the width is measured along a horizontal line through the
		// centre of the map rather than along one of its edges.
		double c = (extent.getMaxY() + extent.getMinY()) * 0.5;
		//compute boundary coordinates of map in meters system
    	Coordinate crdStart = new Coordinate( extent.getMinX(), c );
    	Coordinate crdEnd = new Coordinate( extent.getMaxX(), c );
		
      	// Ground length in meters of that horizontal line, measured in the map's SRID. Example:
      	// 1000 m gives 39370.08 inches, and with length 1080 and density 2.7 the divisor is 400,
      	// so the result is about 98.4.
      	double mapDimInMeters = MeasureHelper.measureLineLength( new Coordinate[]{crdStart, crdEnd}, mapRef.getSRID() ); 

		double inchs = mapDimInMeters * inchesPerMeter;	
		
		//dimensions on screen (in inches)
		double screenDimension = length / density;
		
		//mapScale - how many map's meters is represented by one meter on screen
		double mapScale = inchs/screenDimension;
		
		return mapScale;
	}

  /**
   * Returns true when no non-null row was processed, including the early return for an empty rule
   * list, in which case nothing is added to labelList. Otherwise exactly one
   * AMLGeometriesWithLabels for layerId is appended, even if it holds no labels.
   */
  public boolean drawVectorsOnBitmap( int layerId, List<Rule> rules, List<AMLGeometriesWithLabels> labelList, DrawableGeometryIterator geomsToDraw, Canvas canvas, MapPerspective map, BaseVectorTileProvider.VectorWorkerTask task ) throws DoNotContinueException {
    ArrayList<AMLLabelData> labelDataList = new ArrayList<>();
    // Outline symbolizers derived from the current rule's polygon strokes; they are cached and
    // rebuilt only when the rule index differs from the previous row's.
    List<LineSymbolizer> drawingOutlineLineSymbolizers = null;

    GeometryWithLabelRow geometryWithLabelRow;

    boolean noObjects = true;

    if(rules.isEmpty()) {
      return true;
    }
    GeometryType currentGeometryType;
    // -1 matches no real index, so the outline list is built for the first row.
    int parentRuleIndex = -1;
    while( geomsToDraw.hasNext() ) {
      geometryWithLabelRow = geomsToDraw.next();
      if(geometryWithLabelRow == null)
        continue;
      // Thread.interrupted() also clears the thread's interrupt flag, so the exception is the only
      // remaining trace of the interruption.
      if( Thread.interrupted() || (task!=null && task.isCancelled()) )
        throw new DoNotContinueException();

      currentGeometryType = GeometryType.valueOfIgnoreCase(geometryWithLabelRow.geometry.getGeometryType());
      int ruleIndex;
      // The row's rule index is wrapped into range. For example, index 5 with 3 rules selects rule
      // 2, and with a single rule every row uses rule 0.
      if (rules.size() > 1) {
        ruleIndex = geometryWithLabelRow.ruleIndex % rules.size();
      } else {
        ruleIndex = 0;
      }
      Rule currentRule = rules.get(ruleIndex);
      // Labels are collected only when the rule has at least one text symbolizer; they are drawn
      // later by drawLabelsOnCanvas, not here.
      if(currentRule.getTextSymbolizers()!=null && currentRule.getTextSymbolizers().size()>0) {
        getLabelFromGeometryIfPresent(currentRule, geometryWithLabelRow, labelDataList);
      }
      // poly outlines required
      if(drawingOutlineLineSymbolizers == null || parentRuleIndex != ruleIndex) {

        List<PolygonSymbolizer> currentPolySymbolizers = currentRule.getPolygonSymbolizers();

        drawingOutlineLineSymbolizers = new ArrayList<>(currentPolySymbolizers.size());
        for (PolygonSymbolizer polySymbolizer : currentPolySymbolizers) {
          if (polySymbolizer.hasNoStroke()) { // no stroke - no outline required
            continue;
          }
          LineSymbolizer outlineLineSymbolizer = new LineSymbolizer(null, polySymbolizer.getMinScale(), polySymbolizer.getMaxScale());
          outlineLineSymbolizer.setStrokePaint(polySymbolizer.getPolygonStrokePaint());
          drawingOutlineLineSymbolizers.add(outlineLineSymbolizer);
        }
        parentRuleIndex = ruleIndex;
      }
      // Each member of a collection is dispatched by its own type. A member that is itself a
      // collection falls into the default branch of drawGeometryByType and draws nothing.
      if (GeometryType.GEOMETRYCOLLECTION.equals(currentGeometryType)) {
        int numGeometries = geometryWithLabelRow.geometry.getNumGeometries();
        for (int i = 0; i < numGeometries; i++) {
          Geometry subGeomerty = geometryWithLabelRow.geometry.getGeometryN(i);
          currentGeometryType = GeometryType.valueOfIgnoreCase(subGeomerty.getGeometryType());
          drawGeometryByType(subGeomerty, currentGeometryType, currentRule, drawingOutlineLineSymbolizers, map, canvas);
        }
      } else {
        drawGeometryByType(geometryWithLabelRow.geometry, currentGeometryType, currentRule, drawingOutlineLineSymbolizers, map, canvas);
      }

      // This is set even if the geometry type matched no drawing branch.
      noObjects = false;
    }

    // Checked only after the loop, so an iterator error discards the collected labels and none are
    // added to labelList.
    if (geomsToDraw.hasError()) {
      throw new DoNotContinueException();
    }

    AMLGeometriesWithLabels geomLabels = new AMLGeometriesWithLabels(labelDataList, layerId);
    labelList.add(geomLabels);
    return noObjects;
  }

  /**
   * Dispatches one geometry to the helper for its type; each helper casts, so the passed type must
   * match the real geometry class. Lines are drawn with the rule's line symbolizers, then the
   * polygon-stroke outlines, then point symbolizers as line tips. Polygons use only polygon
   * symbolizers, and any other type is skipped.
   */
  public void drawGeometryByType(
      Geometry currentGeometry,
      GeometryType currentGeometryType,
      Rule currentRule,
      List<LineSymbolizer> drawingOutlineLineSymbolizers,
      MapPerspective map,
      Canvas canvas)
  {

    switch (currentGeometryType) {
      case POINT: {
        //do point drawing operations
        drawPointOnCanvas(canvas, map, currentGeometry, currentRule.getPointSymbolizers());
        break;
      }
      case MULTIPOINT: {
        //do multi point drawing operations
        drawMultiPointOnCanvas(canvas, map, currentGeometry, currentRule.getPointSymbolizers());
        break;
      }
      case LINESTRING:{
        //do line string drawing operations
        drawLineStringOnCanvas(canvas, map, currentGeometry, currentRule.getLineSymbolizers(), drawingOutlineLineSymbolizers, currentRule.getPointSymbolizers());
        break;
      }
      case MULTILINESTRING: {
        //do multi line string drawing operations
        drawMultiLineStringOnCanvas(canvas, map, currentGeometry, currentRule.getLineSymbolizers(), drawingOutlineLineSymbolizers, currentRule.getPointSymbolizers());
        break;
      }
      case POLYGON: {
        //do polygon drawing operations
        drawPolygonOnCanvas(canvas, map, currentGeometry, currentRule.getPolygonSymbolizers());
        break;
      }
      case MULTIPOLYGON: {
        //do multi polygon drawing operations
        drawMultiPolygonOnCanvas(canvas, map, currentGeometry, currentRule.getPolygonSymbolizers());
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Every entry goes through the private overload that creates its own Quadtree, so labels avoid
   * overlapping only within the same entry, and all entries use the same rule list.
   */
  public void drawLabelsOnCanvasWithSingleRulesSet(Canvas canvas, MapPerspective map, List<AMLGeometriesWithLabels> labelDataList, List<Rule> rulesSetToUse) {
    for (int i = 0; i < labelDataList.size(); i++) {
      AMLGeometriesWithLabels geomLabels = labelDataList.get(i);
      drawLabelsOnCanvas(canvas, map, geomLabels, rulesSetToUse);
    }
  }

  /**
   * One Quadtree is shared by all entries, so labels of later layers are checked against those
   * already placed by earlier ones. Each entry's rules come from layerStyles by its mapLayerId,
   * which makes list order decide placement priority.
   */
  public void drawLabelsOnCanvas(Canvas canvas, MapPerspective map, List<AMLGeometriesWithLabels> labelDataList, MapLayerStyleHolder layerStyles) {
    Quadtree spatialIndexForLabels = new Quadtree();

    for (int i = 0; i < labelDataList.size(); i++) {
      AMLGeometriesWithLabels geomLabels = labelDataList.get(i);
      drawLabelsOnCanvas(canvas, map, geomLabels, layerStyles.getStyleRulesForLayer(geomLabels.mapLayerId), spatialIndexForLabels);
    }
  }

  private void drawLabelsOnCanvas(Canvas canvas, MapPerspective map, AMLGeometriesWithLabels geomLabels, List<Rule> rulesToUse) {
    Quadtree spatialIndexForLabels = new Quadtree();
    drawLabelsOnCanvas(canvas, map, geomLabels, rulesToUse, spatialIndexForLabels);
  }

  /**
   * The label's ruleIndex is used directly as a position in rulesToUse, and text symbolizers are
   * looked up again only when it differs from the previous label's. AMLDrawOnCanvas.drawText
   * receives the spatial index so it can check for collisions with labels already drawn.
   */
  private void drawLabelsOnCanvas(Canvas canvas, MapPerspective map, AMLGeometriesWithLabels geomLabels, List<Rule> rulesToUse, SpatialIndex spatialIndexForLabels) {
    List<TextSymbolizer> textSymbolizers = null;

    int parentRuleIndex = -1;
    for(AMLLabelData ald : geomLabels.labelDataList) {
      if(textSymbolizers == null || parentRuleIndex != ald.ruleIndex) {
        textSymbolizers = rulesToUse.get( ald.ruleIndex ).getTextSymbolizers();
      }
      parentRuleIndex = ald.ruleIndex;
      AMLDrawOnCanvas.drawText(canvas, map, textSymbolizers, ald, spatialIndexForLabels);
    }
  }

  /**
   * Each point symbolizer draws the point once, in list order, so later symbolizers paint over
   * earlier ones on the Canvas.
   */
  private void drawPointOnCanvas(Canvas canvas, MapPerspective map, Geometry currentGeometry, List<PointSymbolizer> pointSymbolizers){
    for( PointSymbolizer ps : pointSymbolizers) {
      AMLDrawOnCanvas.drawPoint(canvas, map, ps, (Point) currentGeometry );
    }
  }

  private void drawMultiPointOnCanvas(Canvas canvas, MapPerspective map, Geometry currentGeometry, List<PointSymbolizer> pointSymbolizers){
    for(PointSymbolizer ps : pointSymbolizers) {
      AMLDrawOnCanvas.drawMultiPoint(canvas, map, ps, (MultiPoint) currentGeometry );
    }
  }

  /**
   * The cast to MultiLineString relies on drawGeometryByType having matched MULTILINESTRING.
   * Outlines are drawn after the regular line symbolizers and tips last, so they appear on top.
   */
  private void drawMultiLineStringOnCanvas(Canvas canvas, MapPerspective map, Geometry currentGeometry,
                                           List<LineSymbolizer> lineSymbolizers, List<LineSymbolizer> drawingOutlineLineSymbolizers, List<PointSymbolizer> tipPointSymbolizers){
    for(LineSymbolizer ls : lineSymbolizers) {
      AMLDrawOnCanvas.drawMultiLineString(canvas, map, ls, (MultiLineString) currentGeometry );
    }
    for( LineSymbolizer ls : drawingOutlineLineSymbolizers) {
      AMLDrawOnCanvas.drawMultiLineString(canvas, map, ls, (MultiLineString) currentGeometry );
    }
    for(PointSymbolizer ps : tipPointSymbolizers) {
      AMLDrawOnCanvas.drawTipOfLine(canvas, map, ps, (MultiLineString) currentGeometry );
    }
  }

  /**
   * The same three-pass order as the multi-line variant, applied to a single LineString.
   */
  private void drawLineStringOnCanvas(Canvas canvas, MapPerspective map, Geometry currentGeometry,
                                      List<LineSymbolizer> lineSymbolizers, List<LineSymbolizer> drawingOutlineLineSymbolizers, List<PointSymbolizer> tipPointSymbolizers){
    for(LineSymbolizer ls : lineSymbolizers) {
      AMLDrawOnCanvas.drawLineString(canvas, map, ls, (LineString) currentGeometry );
    }
    for( LineSymbolizer ls : drawingOutlineLineSymbolizers) {
      AMLDrawOnCanvas.drawLineString(canvas, map, ls, (LineString) currentGeometry);
    }
    for(PointSymbolizer ps : tipPointSymbolizers) {
      AMLDrawOnCanvas.drawTipOfLine(canvas, map, ps, (LineString) currentGeometry );
    }
  }

  /**
   * Each polygon symbolizer draws the whole MultiPolygon once, in list order.
   */
  private void drawMultiPolygonOnCanvas(Canvas canvas, MapPerspective map, Geometry currentGeometry, List<PolygonSymbolizer> polySymbolizers){
    for( PolygonSymbolizer ps : polySymbolizers) {
      AMLDrawOnCanvas.drawMultiPolygon(canvas, map, ps, (MultiPolygon) currentGeometry );
    }
  }

  private void drawPolygonOnCanvas(Canvas canvas, MapPerspective map, Geometry currentGeometry, List<PolygonSymbolizer> polySymbolizers){
    for( PolygonSymbolizer ps : polySymbolizers) {
      AMLDrawOnCanvas.drawPolygon(canvas, map, ps, (Polygon) currentGeometry );
    }
  }

  /**
   * Convenience overload that passes no extra WHERE clause (null).
   */
  public DrawableGeometryIterator getGeometriesToDraw(
      double intersectionScale,
      int tileSize,
      MapPerspective map,
      List<Rule> rules,
      String loadFromTable,
      LayerVector layerParent,
      int mapScale,
      GeometryCropContext geometryCropContext)
  {
    return getGeometriesToDraw(intersectionScale, tileSize, map, rules, loadFromTable, layerParent, mapScale, geometryCropContext, null);
  }

  /**
   * Only rules whose checkIfScaleFits accepts mapScale contribute. Each WhereCondition and label
   * parameter carries the rule's position i in the full list, which is the ruleIndex that returned
   * rows report back to drawVectorsOnBitmap.
   */
  public DrawableGeometryIterator getGeometriesToDraw(
		  double intersectionScale,
		  int tileSize,
		  MapPerspective map,
		  List<Rule> rules,
		  String loadFromTable,
		  LayerVector layerParent,
		  int mapScale,
		  GeometryCropContext geometryCropContext,
		  String extraWhere)
  {
    boolean isEnableLabelsGrouping = false;
    boolean isFillsOnlyPresent = false;
    MapExtent mapDimensions = map.getMapExtent();
    boolean isSomeSimpleFillPresent = false;

    AMLRendererLabelParam labelsParams = new AMLRendererLabelParam();
    List<WhereCondition> whereConditions = new ArrayList<>();

    List<LabelContent> labelContentList;
    float maxLabelFixedRotation;
    String autoRotationAttribute;


    if(rules != null && rules.size() > 0) {

      for(int i=0; i<rules.size(); i++) {
        Rule tmpRule = rules.get(i);
        // Rotation data is reset for each rule, because label parameters are recorded per rule
        // index.
        maxLabelFixedRotation = 0f;
        autoRotationAttribute = null;

        labelContentList = new ArrayList<>();

        if( tmpRule.checkIfScaleFits(mapScale) ) {
          whereConditions.add(new WhereCondition(tmpRule.getRuleFilterExpression(), i, true));

          // Polygon scanning stops once any fitting rule has a fill paint; after that
          // isFillsOnlyPresent stays false. Example: a stroke-only rule 0 sets it true, and a
          // later rule 1 with a fill sets it back to false. A rule without polygon symbolizers
          // leaves it unchanged.
          if(!isSomeSimpleFillPresent) {
            if( !tmpRule.getPolygonSymbolizers().isEmpty()) {
              isFillsOnlyPresent = true;
            }

            for( PolygonSymbolizer polygonSymbolizer : tmpRule.getPolygonSymbolizers() ) {

              if( polygonSymbolizer.getPolygonFillPaint() != null ) {
                isFillsOnlyPresent = false;
                isSomeSimpleFillPresent = true;
                break;
              }
            }
          }

          for(TextSymbolizer textSymb : tmpRule.getTextSymbolizers()) {
            if(textSymb.getLabelContent() != null) {
              labelContentList.add(textSymb.getLabelContent());
            }
            // The attribute from the last attribute-based symbolizer wins. Fixed rotations keep
            // the maximum, starting from 0, so fixed values of 15 and 30 give 30, and only
            // negative values leave 0.
            LabelRotation.RotationType rotType = textSymb.getRotationType();
            if( rotType instanceof LabelRotation.ValueFromAttribute ) {
              autoRotationAttribute = ((LabelRotation.ValueFromAttribute) rotType).getAttribute();
            }
            else if( rotType instanceof LabelRotation.FixedValue ) {
              float value = ((LabelRotation.FixedValue) rotType).getValue();
              if(value > maxLabelFixedRotation) {
                maxLabelFixedRotation = value;
              }
            }
            // Overwritten by every text symbolizer, so the last one of the last fitting rule that
            // has text symbolizers decides grouping for the whole query.
            isEnableLabelsGrouping = textSymb.isLabelGrouping();
          }
          // A label parameter is registered under index i only when some symbolizer supplied label
          // content; rules without content add no label parameter.
          if(!labelContentList.isEmpty()) {
            AMLRendererLabelSingleParam labelParam = new AMLRendererLabelSingleParam(labelContentList, maxLabelFixedRotation, autoRotationAttribute);
            labelsParams.addLabelParam(i, labelParam);
          }
        }
      }
    }

    // When no rule fits the scale, no database query runs and an empty iterator is returned.
    if( !whereConditions.isEmpty() ) {
      // Passes the layer's CRS, its average geometry size and point count, and its vector type
      // derived from the general layer type, together with the collected conditions and flags.
      DrawableGeometryIterator geoms = AMLDatabase.getInstance().getGeometriesOfLayers(intersectionScale, layerParent.getCrs(), tileSize,
          labelsParams, loadFromTable, layerParent.getAvgGeometrySize(),
    	  layerParent.getAvgGeometryPoints(),
          whereConditions, isEnableLabelsGrouping, isFillsOnlyPresent, LayerVector.LayerVectorType.fromGeneralLayerType(layerParent.getType()), geometryCropContext, extraWhere );

      return geoms;
    }
    else{
      return new EmptyDrawableGeometryIterator();
    }
  }

  /**
   * Rows without a label add nothing. The rotation type comes from the wrapped rule chosen by the
   * caller, but the stored rule index is the row's raw ruleIndex.
   */
  private void getLabelFromGeometryIfPresent(Rule currentRule, GeometryWithLabelRow geometryWithLabelRow, List<AMLLabelData> labelDataList) {
    if(geometryWithLabelRow.label != null) {
      Rule.TextRotationType textRotationType = currentRule.getTextRotationType();
      if (Rule.TextRotationType.AUTO.equals(textRotationType)) {
        // Auto rotation follows the line only for line geometries under a rule with line
        // symbolizers. The angle from calculateAngleOfLine over all coordinates is converted to
        // degrees and negated, so 30 degrees (π/6) is stored as -30.
        if (geometryIsLine(geometryWithLabelRow.geometry) && currentRule.getLineSymbolizers() != null && currentRule.getLineSymbolizers().size() > 0) {
          // Counting angle of part of geometry -> first section
          float degrees = (float) (-1 * Math.toDegrees(JtsGeometryHelper.calculateAngleOfLine(geometryWithLabelRow.geometry.getCoordinates())));
          // if labels has enabled auto rotation, and if any line symbolizer exists, draw with path
          labelDataList.add(new AMLLabelData(geometryWithLabelRow.label.getText(), geometryWithLabelRow.label.getAnchor(), degrees, geometryWithLabelRow.ruleIndex, 1));
        } else {
          // if labels has enabled auto rotation, but no line symbolizers, draw single text
          labelDataList.add(new AMLLabelData(geometryWithLabelRow.label.getText(), geometryWithLabelRow.label.getAnchor(), 0, geometryWithLabelRow.ruleIndex, 2));
        }
      } else {
        // For non-auto rotation the rotation stored with the row's label is used unchanged.
        labelDataList.add(new AMLLabelData(geometryWithLabelRow.label.getText(), geometryWithLabelRow.label.getAnchor(), geometryWithLabelRow.label.getRotation(), geometryWithLabelRow.ruleIndex, 2));
      }
    }
  }

  /**
   * True only for LineString and MultiLineString; a GeometryCollection that contains lines gives
   * false.
   */
  private static boolean geometryIsLine(Geometry geom) {
    return GeometryType.valueOfIgnoreCase(geom.getGeometryType()).equals(GeometryType.LINESTRING) ||
        GeometryType.valueOfIgnoreCase(geom.getGeometryType()).equals(GeometryType.MULTILINESTRING);
  }

  /**
   * Checked exception raised on interruption, task cancellation or iterator error, so the caller
   * stops rendering this tile.
   */
  public static class DoNotContinueException extends Exception {
    private static final long serialVersionUID = -7212148382266872424L;
  }

}

package pl.com.norveno.android.sld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.StyleRandomizer;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserScroll;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserView;
import pl.com.norveno.android.libs.mlas.style.views.OptionPreviewView;
import pl.com.norveno.android.libs.mlas.style.views.PolygonFillMarkPreview;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * SLD styles as the layer screens and the map renderer use them: a style is written with
 * SldSerializer and read back with SldParser (through SldHelper); StyleSet turns the rules into
 * the SQL conditions of object identification.
 */
@RunWith(RobolectricTestRunner.class)
public class SldStyleTest {

    private Context ctx;
    private MetaDatabaseHelper helper;

    @Before
    public void openProject() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        if (AppProperties.getInstance() == null) {
            AppProperties.initInstance(ctx, "mLas-android");
        }
        // the manifest has no analytics meta-data, which initProperties reads while the setting is
        // unset (a false value is not stored); with no network nothing is sent
        AppProperties.getInstance().setAnalyticsEnabled(true);
        AppProperties.getInstance().initProperties(ctx);
        MapProjectManager.openProject("main", 2180, ctx, MapProjectManager.NO_LISTENER);
        helper = OpenHelperManager.getHelper(ctx, MetaDatabaseHelper.class);
    }

    @After
    public void release() {
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void uniqueValueStyleIsWrittenAsSldAndReadBackIntoRules() throws Exception {
        // what SldHelper.createMultiRuleStyleForLayer stores for a classification by "kind"
        List<Rule> generated = StyleRandomizer.generateRandomUniqueValuesStyle(ctx, "kind",
                new ArrayList<>(Arrays.asList("pine", "oak")), LayerVectorType.POLYGON, true);
        Style style = new Style();
        style.setName("kinds");
        style.setSldXml(new SldSerializer(160).serialize("kinds", generated));
        assertTrue(style.getSldXml().contains("<Rule>"));

        List<Rule> rules = SldHelper.getRulesForStyle(ctx, style, null);
        assertEquals(3, rules.size());
        // the "others" rule first, then one rule per value with its own filter and fill
        assertEquals("pine", rules.get(1).getTitle());
        assertEquals("(trim(\"kind\")=trim('pine'))", rules.get(1).getRuleFilterExpression());
        assertEquals("(trim(\"kind\")=trim('oak'))", rules.get(2).getRuleFilterExpression());
        assertTrue(rules.get(0).getRuleFilterExpression().contains("is not trim('pine')"));
        assertTrue(rules.get(0).getRuleFilterExpression().contains("is not trim('oak')"));
        assertEquals(1, rules.get(1).getPolygonSymbolizers().size());
        assertTrue(rules.get(1).getPolygonSymbolizers().get(0).getPolygonFillPaint().getColor()
                != rules.get(2).getPolygonSymbolizers().get(0).getPolygonFillPaint().getColor());
        // a style written without scale limits shows at every scale
        assertTrue(rules.get(1).checkIfScaleFits(1));
        assertTrue(rules.get(1).checkIfScaleFits(50_000_000));
    }

    @Test
    public void uniqueValueStyleOfAColumnWithNoValuesHasOnlyTheOthersRule() throws Exception {
        // a column whose list of distinct values is empty: no per-value rule, no crash
        List<Rule> generated = StyleRandomizer.generateRandomUniqueValuesStyle(ctx, "kind",
                new ArrayList<String>(), LayerVectorType.POLYGON, true);
        assertEquals(1, generated.size());
    }

    @Test
    public void scaleRangeFilterAndLabelRotationOfAHandWrittenSld() throws Exception {
        String sld = "<StyledLayerDescriptor><NamedLayer><UserStyle><FeatureTypeStyle>"
                + "<Rule><Name>r1</Name><Title>Pines</Title>"
                + "<ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>kind</ogc:PropertyName>"
                + "<ogc:Literal>pine</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter>"
                + "<MinScaleDenominator>1000</MinScaleDenominator><MaxScaleDenominator>10000</MaxScaleDenominator>"
                + "<LineSymbolizer><Stroke><CssParameter name=\"stroke\">#FF0000</CssParameter></Stroke></LineSymbolizer>"
                + "<TextSymbolizer><Label><ogc:PropertyName>name</ogc:PropertyName></Label></TextSymbolizer>"
                + "</Rule>"
                + "<Rule><Title>Labels only</Title>"
                + "<TextSymbolizer><Label><ogc:PropertyName>name</ogc:PropertyName></Label></TextSymbolizer>"
                + "</Rule>"
                + "</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>";
        List<Rule> rules = new ArrayList<>();
        new SldParser().parserStyle(ctx, new ByteArrayInputStream(sld.getBytes(StandardCharsets.UTF_8)),
                "pines", rules, (DisplayMetrics) null, helper);
        assertEquals(2, rules.size());
        Rule rule = rules.get(0);
        assertEquals("r1", rule.getName());
        // MinScaleDenominator is inclusive, MaxScaleDenominator exclusive
        assertFalse(rule.checkIfScaleFits(999));
        assertTrue(rule.checkIfScaleFits(1000));
        assertTrue(rule.checkIfScaleFits(9999));
        assertFalse(rule.checkIfScaleFits(10000));
        assertEquals(Rule.TextRotationType.AUTO, rule.getTextRotationType());
        assertNull(rules.get(1).getRuleFilterExpression());

        // object identification: the label-only rule is skipped, a rule out of scale too, and
        // each condition keeps the index of its rule
        StyleSet.getInstance().addListOfRules("pines-layer", rules);
        List<WhereCondition> inScale = StyleSet.getInstance().getWhereConditionsForObjectIdentification("pines-layer", 5000);
        assertEquals(1, inScale.size());
        assertEquals(0, inScale.get(0).ruleIndex);
        assertEquals("(trim(\"kind\")=trim('pine'))", inScale.get(0).whereCondition);
        assertTrue(StyleSet.getInstance().getWhereConditionsForObjectIdentification("pines-layer", 20000).isEmpty());

        // written back, the rule keeps name, filter and scale range
        String written = new SldSerializer(160).serialize("pines", rules.subList(0, 1));
        List<Rule> again = new ArrayList<>();
        new SldParser().parserStyle(ctx, new ByteArrayInputStream(written.getBytes(StandardCharsets.UTF_8)),
                "pines2", again, (DisplayMetrics) null, helper);
        assertEquals(1, again.size());
        assertEquals(1000f, again.get(0).getMinScale(), 0f);
        assertEquals(10000f, again.get(0).getMaxScale(), 0f);
        assertEquals(rule.getRuleFilterExpression(), again.get(0).getRuleFilterExpression());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void patternFillTileOfAFractionalOrLargeSizeOrAMarkWithoutStroke() throws Exception {
        // a pattern fill's tile is drawn at the next size that divides 256 (an SLD literal size is kept as written)
        PolygonFillDataSet fractional = new PolygonFillDataSet(), large = new PolygonFillDataSet();
        fractional.setMarkSize(10.5f);
        large.setMarkSize(300f);
        // (on a thread of its own, so that an endless search fails the test instead of hanging it)
        ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        assertEquals(16f, thread.submit(fractional::getMarkSize).get(10, TimeUnit.SECONDS), 0f);
        assertEquals(256f, thread.submit(large::getMarkSize).get(10, TimeUnit.SECONDS), 0f);

        // a pattern mark written without a stroke of its own is drawn in black
        String sld = "<StyledLayerDescriptor><NamedLayer><UserStyle><FeatureTypeStyle><Rule><Title>Hatched</Title>"
                + "<PolygonSymbolizer><Fill><GraphicFill><Graphic><Mark><WellKnownName>shape://vertline</WellKnownName></Mark>"
                + "<Size>8</Size></Graphic></GraphicFill></Fill></PolygonSymbolizer>"
                + "</Rule></FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>";
        List<Rule> rules = new ArrayList<>();
        new SldParser().parserStyle(ctx, new ByteArrayInputStream(sld.getBytes(StandardCharsets.UTF_8)),
                "hatched", rules, (DisplayMetrics) null, helper);
        android.graphics.Bitmap tile = rules.get(0).getPolygonSymbolizers().get(0).getFill().getGraphicsFillBitmap();
        assertEquals(android.graphics.Color.BLACK, tile.getPixel(tile.getWidth() / 2, tile.getHeight() / 2));
        // and the style screens show black as its colour
        assertEquals(android.graphics.Color.BLACK, rules.get(0).getPolygonSymbolizers().get(0).getMainColor());
    }

    @Test
    public void unlistedMarkPriorityNameAndBetweenFilterDoNotFailTheStyle() throws Exception {
        String sld = "<StyledLayerDescriptor><NamedLayer><UserStyle><FeatureTypeStyle>"
                + "<Rule><Title>Pines</Title>"
                + "<ogc:Filter><ogc:And><ogc:PropertyIsEqualTo><ogc:PropertyName>kind</ogc:PropertyName>"
                + "<ogc:Literal>pine</ogc:Literal></ogc:PropertyIsEqualTo>"
                + "<ogc:PropertyIsBetween><ogc:PropertyName>h</ogc:PropertyName>"
                + "<ogc:LowerBoundary><ogc:Literal>1</ogc:Literal></ogc:LowerBoundary>"
                + "<ogc:UpperBoundary><ogc:Literal>5</ogc:Literal></ogc:UpperBoundary></ogc:PropertyIsBetween>"
                + "</ogc:And></ogc:Filter>"
                + "<PointSymbolizer><Graphic><Mark><WellKnownName>dot</WellKnownName></Mark></Graphic></PointSymbolizer>"
                + "<TextSymbolizer><Label><ogc:PropertyName>name</ogc:PropertyName></Label>"
                + "<Priority><ogc:PropertyName>rank</ogc:PropertyName></Priority></TextSymbolizer>"
                + "</Rule>"
                + "</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>";
        List<Rule> rules = new ArrayList<>();
        new SldParser().parserStyle(ctx, new ByteArrayInputStream(sld.getBytes(StandardCharsets.UTF_8)),
                "pines-between", rules, (DisplayMetrics) null, helper);
        assertEquals(1, rules.size());
        // the comparison the parser does not know is left out, the rest of the rule is kept
        assertEquals("(trim(\"kind\")=trim('pine'))", rules.get(0).getRuleFilterExpression());
        assertEquals(1, rules.get(0).getPointSymbolizers().size());
        assertEquals(1, rules.get(0).getTextSymbolizers().size());
    }

    @Test
    public void labelPlacementAndRotationAreKeptThroughAParcel() {
        // a line label that follows its line, set off from it, turned by a fixed angle
        TextSymbolizer label = new TextSymbolizer("roads", 0, Float.MAX_VALUE);
        label.setLinePlacement(true);
        label.setFollowLine(true);
        label.setPerpendicularOffset(4f);
        label.setMaxDisplacement(TextSymbolizer.customMaxDisplacement);
        label.setRotationValue(30f);
        label.setLabelDisplacementX(2f);
        TextSymbolizer restored = throughParcel(label);
        assertTrue(restored.isLinePlacement() && restored.isFollowLine());
        assertEquals(4f, restored.getPerpendicularOffset(), 0f);
        assertEquals(TextSymbolizer.customMaxDisplacement, restored.getMaxDisplacement(), 0f);
        assertEquals(30f, ((LabelRotation.FixedValue) restored.getRotationType()).getValue(), 0f);
        assertEquals(2f, restored.getDisplacementX(), 0f);
        // a rotation read from an attribute, and the automatic one
        label.setRotationAttribute("angle");
        assertEquals("angle", ((LabelRotation.ValueFromAttribute) throughParcel(label).getRotationType()).getAttribute());
        assertTrue(throughParcel(new TextSymbolizer("roads", 0, 1)).getRotationType() instanceof LabelRotation.AutoValue);
    }

    @Test
    public void labelPaintsTakeAFontSizeOrHaloSetAfterThem() {
        TextSymbolizer label = new TextSymbolizer("roads", 0, Float.MAX_VALUE);
        label.setLabelFontSize(12f);
        label.setLabelHaloRadius(2f);
        assertEquals(12f, label.getLabelPaint().getTextSize(), 0f);
        assertEquals(12f, label.getLabelHaloPaint().getTextSize(), 0f);
        label.setLabelFontSize(20f);
        assertEquals(20f, label.getLabelPaint().getTextSize(), 0f);
        assertEquals(20f, label.getLabelHaloPaint().getTextSize(), 0f);
        // the label's stroke is three quarters of the halo radius
        label.setLabelHaloRadius(4f);
        assertEquals(3f, label.getLabelPaint().getStrokeWidth(), 0f);
    }

    @Test
    public void fillPatternChooserShownScrollsToAPatternSetThen() {
        // the pattern chooser of the polygon style screens, laid out with its patterns
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        OptionChooserView chooser = new OptionChooserView(screen);
        List<OptionPreviewView> patterns = new ArrayList<>();
        for (ShapeSymbols symbol : ShapeSymbols.values()) {
            patterns.add(new PolygonFillMarkPreview(screen, symbol));
        }
        chooser.setSymbolOptions(patterns);
        screen.setContentView(chooser, new FrameLayout.LayoutParams(600, 200));
        ShadowLooper.idleMainLooper();
        OptionChooserScroll scroll = chooser.findViewById(R.id.symbol_scroll);
        scroll.setCurrentOptionIndex(2);
        ShadowLooper.idleMainLooper();
        // the first pattern sits one option from the left edge, the third two options further
        int size = OptionPreviewView.getViewSize(screen);
        assertEquals(size + 2 * size, scroll.getScrollX());
    }

    private static TextSymbolizer throughParcel(TextSymbolizer label) {
        Parcel parcel = Parcel.obtain();
        try {
            label.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return TextSymbolizer.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}

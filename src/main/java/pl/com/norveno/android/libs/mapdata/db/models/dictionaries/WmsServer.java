/*
 * Maps one row of the wms_servers table through ORMLite and also carries that row between Android
 * components as a Parcelable. The string constants are the column names the field annotations use,
 * so queries elsewhere can name columns through them. The CRS rows and layer rows for a server are
 * reached through the two foreign collections, which ORMLite fills from child tables whose foreign
 * column points back to this row. The Parcel constructor and writeToParcel must handle the fields
 * in the same order, and neither of them carries the foreign collections. getUrlToQuery and
 * hasBasicAutorization build request details from the stored fields.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = WmsServer.TABLE_NAME)
public class WmsServer implements IdentifiableDbObject<Integer>, Parcelable
{
    /**
     * startsWith is case-sensitive, so a URL beginning with "https" also matches and keeps its
     * scheme, while one beginning with "HTTP" does not match and gets a prefix.
     */
    private static final String HTTP_PREFIX = "http";
    public static final String TABLE_NAME = "wms_servers";

    /**
     * Each constant is used both as a columnName in the annotations below and as the column key
     * for query builders, so renaming one changes the schema.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String ABSTRACT = "abstract";
    public static final String URL = "url";
    public static final String VERSION = "version";
    public static final String CRS_TO_QUERY = "crs_to_query";
    public static final String ONLINE_RESOURCE = "online_resource";
    public static final String IMAGE_FORMAT = "img_format";
    public static final String READ_ONLY = "read_only";
    public static final String USER = "basic_auth_user";
    public static final String PASSWORD = "basic_auth_password";
    public static final String TIME = "time_parameter";
    public static final String RDLP = "rdlp";
    public static final String NADL = "nadl";
    public static final String ATTRIBUTION = "attribution";
    public static final String AXIS_REVERT = "axis_revert";    
    public static final String USE_ONLINE_RESOURCE  = "use_online_resource";
    public static final String DYNAMIC = "dynamic";

    //@formatter:off
    @DatabaseField(canBeNull = false, generatedId = true, allowGeneratedIdInsert = true, columnName = ID)
    private int id;

    /**
     * Not-null in the schema, so creating a row with a null name fails in the database.
     */
    @DatabaseField(canBeNull = false, columnName = NAME)
    private String name;

    @DatabaseField(columnName = ABSTRACT)
    private String abstractString;

    @DatabaseField(canBeNull = false, columnName = URL)
    private String url;

    @DatabaseField(columnName = ATTRIBUTION)
    private String attribution;

    /**
     * Required by the schema even though getUrlToQuery only returns it when useOnlineResource is
     * true.
     */
    @DatabaseField(canBeNull = false, columnName = ONLINE_RESOURCE)
    private String onlineResource;

    @DatabaseField(canBeNull = false, columnName = VERSION)
    private String version;

    @DatabaseField(columnName = CRS_TO_QUERY)
    private String crs_to_query;

    /**
     * This default applies only to objects built in code; a row loaded from the table takes the
     * stored value.
     */
    @DatabaseField(columnName = IMAGE_FORMAT)
    private String imageFormat = "image/png";

    /**
     * Stored through ORMLite's BOOLEAN type; the false defaults apply only to objects built in
     * code.
     */
    @DatabaseField(columnName = READ_ONLY, dataType = DataType.BOOLEAN)
    private boolean readOnly = false;

    @DatabaseField(columnName = AXIS_REVERT, dataType = DataType.BOOLEAN)
    private boolean axisRevert = false;
    
    @DatabaseField(columnName = USE_ONLINE_RESOURCE, dataType = DataType.BOOLEAN)
    private boolean useOnlineResource = false;

    @DatabaseField(columnName = DYNAMIC, dataType = DataType.BOOLEAN)
    private boolean dynamic = false;

    @DatabaseField(columnName = USER)
    private String user;

    @DatabaseField(columnName = PASSWORD)
    private String password;

    @DatabaseField(columnName = TIME)
    private String time;

    @DatabaseField(columnName = RDLP)
    private String rdlp;

    @DatabaseField(columnName = NADL)
    private String nadl;

    /**
     * Filled by ORMLite only for instances loaded through a DAO; objects made by either
     * constructor here keep it null until setCrsList is called.
     */
    @ForeignCollectionField
    private ForeignCollection<WmsServerCrs> crsList;

    /**
     * Holds the layer rows whose wms_server_id column refers to this server; it is null on
     * instances that were not loaded through a DAO.
     */
    @ForeignCollectionField
    private ForeignCollection<WmsServerLayer> wmsLayers;

    /**
     * ORMLite needs a no-argument constructor to create instances when it reads rows.
     */
    public WmsServer()
    {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; any field added to one side
     * must be added to the other at the same position, or every later value is read into the wrong
     * field.
     */
    protected WmsServer(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.abstractString = in.readString();
        this.attribution = in.readString();
        this.url = in.readString();
        this.onlineResource = in.readString();
        this.version = in.readString();
        this.crs_to_query = in.readString();
        this.imageFormat = in.readString();
        // Booleans arrive as single bytes, and any nonzero byte counts as true.
        this.readOnly = in.readByte() != 0;
        this.axisRevert = in.readByte() != 0;
        this.useOnlineResource = in.readByte() != 0;
        this.user = in.readString();
        this.password = in.readString();
        this.time = in.readString();
        this.rdlp = in.readString();
        this.nadl = in.readString();
        this.dynamic = (in.readByte() != 0);
    }

    //@formatter:on

    public String getAttribution()
    {
       return attribution;
    }
    
    public void setAttribution(String attribution)
    {
        this.attribution = attribution;
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    /**
     * Because allowGeneratedIdInsert is set, a nonzero id set here before a create is kept, while
     * zero lets the database generate one.
     */
    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getCrsToQuery()
    {
        return crs_to_query;
    }

    public void setCrsToQuery(String crs_to_query)
    {
        this.crs_to_query = crs_to_query;
    }

    public String getImageFormat()
    {
        return imageFormat;
    }

    public void setImageFormat(String imageFormat)
    {
        this.imageFormat = imageFormat;
    }

    public String getAbstractString()
    {
        return abstractString;
    }

    public void setAbstractString(String abstractString)
    {
        this.abstractString = abstractString;
    }

    public ForeignCollection<WmsServerCrs> getCrsList()
    {
        return crsList;
    }

    public void setCrsList(ForeignCollection<WmsServerCrs> crsList)
    {
        this.crsList = crsList;
    }

    public ForeignCollection<WmsServerLayer> getWmsLayers()
    {
        return wmsLayers;
    }

    public void setWmsLayers(ForeignCollection<WmsServerLayer> wmsLayers)
    {
        this.wmsLayers = wmsLayers;
    }

    public String getOnlineResource()
    {
        return onlineResource;
    }

    public void setOnlineResource(String onlineResource)
    {
        this.onlineResource = onlineResource;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public boolean isAxisRevert()
    {
        return axisRevert;
    }

    public void setAxisRevert(boolean axisRevert)
    {
        this.axisRevert = axisRevert;
    }
    
    public boolean isUseOnlineResource()
    {
        return useOnlineResource;
    }

    public void setUseOnlineResource(boolean useOnlineResource)
    {
        this.useOnlineResource = useOnlineResource;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getTime()
    {
        return time;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public String getRdlp()
    {
        return rdlp;
    }

    public void setRdlp(String rdlp)
    {
        this.rdlp = rdlp;
    }

    public String getNadl()
    {
        return nadl;
    }

    public void setNadl(String nadl)
    {
        this.nadl = nadl;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    //@formatter:off
    public boolean hasBasicAutorization() {
        // True only when neither field is null or empty; for example, user "a" with password ""
        // gives false.
        return ! (StringUtils.isNullOrEmpty(getUser()) ||
                  StringUtils.isNullOrEmpty(getPassword()));
    }

    // Uses the online resource if requested, otherwise the URL with an http scheme prepended when missing.
    public String getUrlToQuery () {
        return  (isUseOnlineResource() == true ? 
                 getOnlineResource()   : 
                 (! getUrl().startsWith(HTTP_PREFIX) ? "http://" + getUrl() : getUrl()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the Parcel layout that the protected constructor reads back. The
        // crsList and wmsLayers collections are not written, so a copy read from a Parcel has both
        // set to null.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.abstractString);
        dest.writeString(this.attribution);
        dest.writeString(this.url);
        dest.writeString(this.onlineResource);
        dest.writeString(this.version);
        dest.writeString(this.crs_to_query);
        dest.writeString(this.imageFormat);
        // Booleans are written as 1 or 0 bytes because Parcel is written here with byte methods,
        // not boolean methods.
        dest.writeByte((byte) (this.readOnly ? 1 : 0));
        dest.writeByte((byte) (this.axisRevert ? 1 : 0));
        dest.writeByte((byte) (this.useOnlineResource ? 1 : 0));
        dest.writeString(this.user);
        dest.writeString(this.password);
        dest.writeString(this.time);
        dest.writeString(this.rdlp);
        dest.writeString(this.nadl);
        dest.writeInt((byte) (this.dynamic ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero means the Parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances, and createFromParcel passes
     * the work to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<WmsServer> CREATOR = new Parcelable.Creator<WmsServer>() {
        @Override
        public WmsServer createFromParcel(Parcel source) {
            return new WmsServer(source);
        }

        @Override
        public WmsServer[] newArray(int size) {
            return new WmsServer[size];
        }
    };

    public boolean isSatMonitorWms() {
        // The URL is lowercased first, so the substring match ignores case; it throws
        // NullPointerException when url is null.
        return this.getUrl().toLowerCase().contains("sat-monitor.pl");
    }

    //@formatter:on
}

/*
 * Declares the Retrofit endpoints for the SatMonitor attachment server: a multipart upload that
 * ties one file to a table, column and object id, a streamed download of one attachment by id, and
 * a listing of a table's attachments. Every call sends the username and password as custom
 * headers. Each method only builds a Call, and the caller decides when and how to execute it.
 */
package pl.com.norveno.android.libs.mlasextension.services.satmonitor;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import pl.com.norveno.android.services.webgis.multimedia.model.BasicResponse;
import pl.com.norveno.android.services.webgis.multimedia.model.ExtendedAttachmentListResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface SatMonitorMultimediaRestService {

    @Multipart
    @POST("/sat4est/mlas/attachment/add")
    Call<BasicResponse> addAttachmentToAttributeTable(@Header("X-Auth-Username") String xAuthUsername,
                                                      @Header("X-Auth-Password") String xAuthPassword,
                                                      @Part("tableName") RequestBody tableName,
                                                      @Part("columnName") RequestBody columnName,
                                                      @Part("objectId") RequestBody objectId,
                                                      @Part MultipartBody.Part attachment,
                                                      @Part("createdDate") RequestBody createdDate);

    @GET("/sat4est/mlas/attachment/{attachmentId}")
    @Streaming
    Call<ResponseBody> getAttachmentFile(@Header("X-Auth-Username") String xAuthUsername,
                                         @Header("X-Auth-Password") String xAuthPassword,
                                         @Path("attachmentId") Integer attachmentId);

    /**
     * The response carries both current and removed attachments for the named table; the sync
     * worker reads both lists.
     */
    @GET("/sat4est/mlas/attachment/table/{tableName}")
    Call<ExtendedAttachmentListResponse> getAttachmentListForAttributeTable(@Header("X-Auth-Username") String xAuthUsername,
                                                                            @Header("X-Auth-Password") String xAuthPassword,
                                                                            @Path("tableName") String tableName);
}

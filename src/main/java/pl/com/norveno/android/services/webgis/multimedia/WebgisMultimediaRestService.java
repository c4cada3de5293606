/*
 * Declares the Retrofit endpoints of the webgis attachment API: listing the attachments of an
 * attribute table, downloading one attachment file, and uploading a new attachment as a multipart
 * form. Each call takes the full Authorization header value from the caller. Nothing is sent until
 * the returned Call is executed or enqueued.
 */
package pl.com.norveno.android.services.webgis.multimedia;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import pl.com.norveno.android.services.webgis.multimedia.model.AttrTableAttachmentTableRequestBody;
import pl.com.norveno.android.services.webgis.multimedia.model.BasicResponse;
import pl.com.norveno.android.services.webgis.multimedia.model.ExtendedAttachmentListResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface WebgisMultimediaRestService {
    @POST("/webgis/api/attrTable/attachment/table")
    Call<ExtendedAttachmentListResponse> getAttachmentListForAttributeTable(@Header("Authorization") String authHeader,
                                                                                    @Body AttrTableAttachmentTableRequestBody requestBody);

    @GET("/webgis/api/attrTable/attachment/{attachmentId}")
    @Streaming
    Call<ResponseBody> getAttachmentFile(@Header("Authorization") String authHeader,
                                         @Path("attachmentId") final Integer id
                                                );

    /**
     * Each text field goes as its own named part, while the file part carries its own name and
     * filename inside MultipartBody.Part.
     */
    @Multipart
    @POST("/webgis/api/attrTable/attachment/add")
    Call<BasicResponse> addAttachmentToAttributeTable(@Header("Authorization") String authHeader,
                                                      @Part("tableName") RequestBody tableName,
                                                      @Part("columnName") RequestBody columnName,
                                                      @Part("objectId") RequestBody objectId,
                                                      @Part MultipartBody.Part file,
                                                      @Part("createdDate") RequestBody date);
}

/*
 * Builds a LyricsRequest for one RequestType: the setters return the client itself for chaining,
 * and createRequest checks that a request type and context are set, builds an SDK configuration,
 * and returns a request object bound to that SDK instance. The request kinds differ only in which
 * SDK builder creates the call and how the raw response is converted. Executing a request cancels
 * its previous call, starts a new one with the given Bundle, passes the converted response to
 * onSuccess, and sends each IOException to one of the callback's error methods according to its
 * kind.
 */
package lyrics;

import android.content.Context;
import android.os.Bundle;

import com.valvotia.android.sdk.AlbumSearchResult;
import com.valvotia.android.sdk.ApiClient;
import com.valvotia.android.sdk.ArtistListRequest;
import com.valvotia.android.sdk.ArtistRequest;
import com.valvotia.android.sdk.ArtistSearchResult;
import com.valvotia.android.sdk.EarlyReleaseListRequest;
import com.valvotia.android.sdk.InsertLyricsCommand;
import com.valvotia.android.sdk.LyricsSdk;
import com.valvotia.android.sdk.SearchRequest;
import com.valvotia.android.sdk.ValvoTiaProvider;

import java.io.IOException;

import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpLyricsView;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpServerError;

public final class LyricsClient {
  private Context context;

  private SpLyricsView lyricsView;

  private RequestType request;

  private String token;

  private boolean useSecure;

  private boolean debugMode;


  /**
   * Leaves context and request null, so both setters must run before createRequest.
   */
  public LyricsClient() {
    this((Context)null, (RequestType)null);
  }


  /**
   * Each call builds a new SDK instance and request object; later changes to this client's context
   * or request type do not affect requests already returned, but the lyrics view is read again on
   * each LYRICS execute.
   */
  public LyricsRequest createRequest() {
    if (this.request == null) {
      throw new IllegalStateException("Request is not specified");
    }
    if (this.context == null) {
      throw new IllegalStateException("Context is not specified");
    }
    LyricsSdk.ConfigBuilder configBuilder = LyricsSdk.newBuilder(this.context);
    if (this.token != null)
    {
      configBuilder.setLicense(this.token);
    }
    if (this.useSecure)
    {
      configBuilder.setTestMode(this.debugMode);
    }
    // Captured by the request returned below, so every call it executes uses this one
    // configuration.
    final LyricsSdk sdk = configBuilder.build();

    switch (this.request) {
      case LYRICS:
        return new BaseLyricsRequest()
          {
            ApiClient createCall(Bundle extras) {
              // Only the LYRICS kind attaches a view, and only when one was set before this
              // execute.
              ValvoTiaProvider.ValvoTiaBuilder lyricsBuilder = (ValvoTiaProvider.ValvoTiaBuilder)sdk.newLyricsBuilder().setParams(extras);

              if (LyricsClient.this.lyricsView != null) {
                lyricsBuilder.attachTo(LyricsClient.this.lyricsView);
              }
              return lyricsBuilder.build();
            }


            Object convertResult(Object result) {
              // The response must be an AlbumSearchResult, or the cast throws ClassCastException
              // inside the success listener; RANKING, LATESTS and PRERELEASES convert the same
              // way.
              return toSongList((AlbumSearchResult)result);
            }


            Object toSongList(AlbumSearchResult result) {
              return new SongList(result);
            }
          };

      case RANKING:
        return new BaseLyricsRequest()
          {
            ApiClient createCall(Bundle extras) {
              return ((SearchRequest.SearchRequestBuilder)sdk.newSearchBuilder().setParams(extras)).build();
            }


            Object convertResult(Object result) {
              return toSongList((AlbumSearchResult)result);
            }


            Object toSongList(AlbumSearchResult result) {
              return new SongList(result);
            }
          };

      case LATESTS:
        return new BaseLyricsRequest()
          {
            ApiClient createCall(Bundle extras) {
              return ((ArtistRequest.ArtistRequestBuilder)sdk.newArtistBuilder().setParams(extras)).build();
            }


            Object convertResult(Object result) {
              return toSongList((AlbumSearchResult)result);
            }


            Object toSongList(AlbumSearchResult result) {
              return new SongList(result);
            }
          };

      case PRERELEASES:
        return new BaseLyricsRequest()
          {
            ApiClient createCall(Bundle extras) {
              return ((EarlyReleaseListRequest.EarlyReleaseListRequestBuilder)sdk.newEarlyReleaseListBuilder().setParams(extras)).build();
            }


            Object convertResult(Object result) {
              return toSongList((AlbumSearchResult)result);
            }


            Object toSongList(AlbumSearchResult result) {
              return new SongList(result);
            }
          };

      case WISH:
        return new BaseLyricsRequest()
          {
            ApiClient createCall(Bundle extras) {
              return ((InsertLyricsCommand.InsertLyricsCommandBuilder)sdk.newInsertLyricsBuilder().setParams(extras)).build();
            }


            // The Boolean response is cast and then dropped, so onSuccess receives null for this
            // kind.
            Object convertResult(Object result) {
              return toNothing((Boolean)result);
            }


            Object toNothing(Boolean result) {
              return null;
            }
          };

      case ARTISTS:
        return new BaseLyricsRequest()
          {
            ApiClient createCall(Bundle extras) {
              return ((ArtistListRequest.ArtistListRequestBuilder)sdk.newArtistListBuilder().setParams(extras)).build();
            }


            // ARTISTS is the only kind that yields an ArtistList; the response must be an
            // ArtistSearchResult.
            Object convertResult(Object result) {
              return toArtistList((ArtistSearchResult)result);
            }


            Object toArtistList(ArtistSearchResult result) {
              return new ArtistList(result);
            }
          };
    }

    // Each current RequestType returns from a case above, so this is reached only for a constant
    // that has no case.
    throw new IllegalArgumentException("unknown request: " + this.request);
  }


  /**
   * Either argument may be null here; createRequest is the one that checks them.
   */
  public LyricsClient(Context context, RequestType request) {
    setContext(context).setRequest(request);
  }


  public LyricsClient setContext(Context context) {
    this.context = context;
    return this;
  }


  public LyricsClient setLyricsView(SpLyricsView lyricsView) {
    this.lyricsView = lyricsView;
    return this;
  }


  public LyricsClient setRequest(RequestType request) {
    this.request = request;
    return this;
  }

  /**
   * Holds at most one current call; createCall and convertResult are the only parts that vary per
   * request kind.
   */
  private abstract class BaseLyricsRequest
    implements LyricsRequest
  {
    abstract ApiClient createCall(Bundle extras);
    private ApiClient call;
    /**
     * Kept only so callers can read back the params of the latest execute.
     */
    private Bundle lastArguments;
    abstract Object convertResult(Object result);

    public void execute(Bundle extras, final LyricsCallback callback) {
      // Cancels the previous call, if any, before replacing it, so the request keeps a handle only
      // on the newest call.
      cancel();
      // Stored before createCall, so the new params are reported even if building the call throws.
      this.lastArguments = extras;
      this.call = createCall(extras);
      this.call.execute(new ApiClient.SuccessListener()
          {
            // A null callback is allowed: every listener checks for it and then does nothing.
            public void onSuccess(Object response) {
              if (callback != null)
                callback.onSuccess(LyricsClient.BaseLyricsRequest.this.convertResult(response));
            }
          },  new ApiClient.ErrorListener()
          {
            public void onError(IOException e) {
              if (callback != null) {
                ApiClient.ApiError apiError = ApiClient.ApiError.fromException(e);
                // Each kind goes to one callback method with a fixed code, along with the original
                // exception; for API the message picks the code, so "00000019" gives 131075 and
                // "00000fff" gives 131076.
                switch (apiError.kind) {
                  case CONTENT:
                    callback.onDataError(new SpDataError(e, 196610));
                    break;

                  // apiError.message is matched as an exact string, so case and leading zeros must
                  // agree.
                  case API:
                    // API error codes map to server error codes; unknown codes become -1
                    callback.onServerError(new SpServerError(e
                          .getMessage(),
                          ("00000003".equals(apiError.message) ? 131073 : ("00000001".equals(apiError.message) ? 131074 : ("00000019".equals(apiError.message) ? 131075 : ("00000fff".equals(apiError.message) ? 131076 : ("00000110".equals(apiError.message) ? 131077 : ("00000112".equals(apiError.message) ? 131078 : ("00000016".equals(apiError.message) ? 131079 : ("00000018".equals(apiError.message) ? 131080 : -1))))))))));
                    break;

                  // NETWORK, HTTP and UNKNOWN all reach onNetworkError and differ only in the code
                  // passed.
                  case NETWORK:
                    callback.onNetworkError(new SpNetworkError(e, 65537));
                    break;

                  case HTTP:
                    callback.onNetworkError(new SpNetworkError(e, 65539));
                    break;

                  case UNKNOWN:
                    callback.onNetworkError(new SpNetworkError(e, -1));
                    break;

                  // Any other kind produces no callback at all.
                  default:
                    break;
                }
              }
            }
          },  new ApiClient.CompletionListener()
          {
            // Completion of the call is passed to the callback as onCancel.
            public void onComplete() {
              if (callback != null)
                callback.onCancel();
            }
          });
    }


    /**
     * Does nothing before the first execute, when no call exists yet.
     */
    public void cancel() {
      if (this.call != null)
        this.call.cancel();
    }


    public Bundle getLastArguments() {
      return this.lastArguments;
    }
  }
}

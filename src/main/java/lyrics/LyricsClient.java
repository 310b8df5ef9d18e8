package lyrics;

import android.content.Context;
import android.os.Bundle;

import com.valvotia.android.sdk.b0_2;
import com.valvotia.android.sdk.c0_2;
import com.valvotia.android.sdk.d0_2;
import com.valvotia.android.sdk.f0_2;
import com.valvotia.android.sdk.h_2;
import com.valvotia.android.sdk.i0_2;
import com.valvotia.android.sdk.j_2;
import com.valvotia.android.sdk.q0_2;
import com.valvotia.android.sdk.w_2;
import com.valvotia.android.sdk.y_2;

import java.io.IOException;

import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpLyricsView;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpServerError;

/**
 * Fluent configuration. Each createRequest builds a new request from the current context and
 * request type.
 */
public final class LyricsClient {
  private Context context;

  private SpLyricsView lyricsView;

  private RequestType request;

  private String token;

  private boolean useSecure;

  private boolean debugMode;


  /**
   * Leaves context and request null. Both must be set before createRequest, or it throws
   * IllegalStateException.
   */
  public LyricsClient() {
    this((Context)null, (RequestType)null);
  }


  /**
   * Request is checked before context, so when both are missing the message names the request.
   */
  public LyricsRequest createRequest() {
    if (this.request == null) {
      throw new IllegalStateException("Request is not specified");
    }
    if (this.context == null) {
      throw new IllegalStateException("Context is not specified");
    }
    w_2.b_2 configBuilder = w_2.j(this.context);
    if (this.token != null)
    {
      configBuilder.h(this.token);
    }
    if (this.useSecure)
    {
      configBuilder.i(this.debugMode);
    }
    // Final so the anonymous requests below can capture it. Every execute of one returned request
    // reuses this same sdk instance.
    final w_2 sdk = configBuilder.g();

    switch (this.request) {
      case LYRICS:
        return new BaseLyricsRequest()
          {
            d0_2 createCall(Bundle extras) {
              f0_2.b_2 lyricsBuilder = (f0_2.b_2)sdk.h().c(extras);

              // lyricsView is read each time a call is created, not when createRequest ran. A
              // later setLyricsView therefore affects the next execute.
              if (LyricsClient.this.lyricsView != null) {
                lyricsBuilder.f(LyricsClient.this.lyricsView);
              }
              return lyricsBuilder.e();
            }


            Object convertResult(Object result) {
              return toSongList((i0_2)result);
            }


            Object toSongList(i0_2 result) {
              return new SongList(result);
            }
          };

      case RANKING:
        return new BaseLyricsRequest()
          {
            d0_2 createCall(Bundle extras) {
              return ((b0_2.b_2)sdk.f().c(extras)).e();
            }


            Object convertResult(Object result) {
              return toSongList((i0_2)result);
            }


            Object toSongList(i0_2 result) {
              return new SongList(result);
            }
          };

      case LATESTS:
        return new BaseLyricsRequest()
          {
            d0_2 createCall(Bundle extras) {
              return ((c0_2.b_2)sdk.g().c(extras)).e();
            }


            Object convertResult(Object result) {
              return toSongList((i0_2)result);
            }


            Object toSongList(i0_2 result) {
              return new SongList(result);
            }
          };

      case PRERELEASES:
        return new BaseLyricsRequest()
          {
            d0_2 createCall(Bundle extras) {
              return ((y_2.b_2)sdk.e().c(extras)).e();
            }


            Object convertResult(Object result) {
              return toSongList((i0_2)result);
            }


            Object toSongList(i0_2 result) {
              return new SongList(result);
            }
          };

      case WISH:
        return new BaseLyricsRequest()
          {
            d0_2 createCall(Bundle extras) {
              return ((q0_2.b_2)sdk.i().c(extras)).e();
            }


            // WISH reports success with a null result, whatever Boolean came back.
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
            d0_2 createCall(Bundle extras) {
              return ((j_2.b_2)sdk.a().c(extras)).e();
            }


            Object convertResult(Object result) {
              return toArtistList((h_2)result);
            }


            Object toArtistList(h_2 result) {
              return new ArtistList(result);
            }
          };
    }

    // Reached only for a RequestType with no case above. A new constant needs its own case.
    throw new IllegalArgumentException("unknown request: " + this.request);
  }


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

  private abstract class BaseLyricsRequest
    implements LyricsRequest
  {
    abstract d0_2 createCall(Bundle extras);
    private d0_2 call;
    abstract Object convertResult(Object result);

    /**
     * Cancels the call from any earlier execute first. The field then holds only the newest call.
     */
    public void execute(Bundle extras, final LyricsCallback callback) {
      cancel();
      this.call = createCall(extras);
      this.call.a(new d0_2.d_2()
          {
            public void a(Object response) {
              // A null callback drops the outcome, but the call still runs.
              if (callback != null)
                callback.onSuccess(LyricsClient.BaseLyricsRequest.this.convertResult(response));
            }
          },  new d0_2.c_2()
          {
            public void a(IOException e) {
              if (callback != null) {
                d0_2.a_2 apiError = d0_2.a_2.a(e);
                switch (apiError.a) {
                  case CONTENT:
                    callback.onDataError(new SpDataError(e, 196610));
                    break;

                  // apiError.b is matched as an exact string, so case and leading zeros must
                  // agree.
                  case API:
                    // API error codes map to server error codes; unknown codes become -1
                    callback.onServerError(new SpServerError(e
                          .getMessage(),
                          ("00000003".equals(apiError.b) ? 131073 : ("00000001".equals(apiError.b) ? 131074 : ("00000019".equals(apiError.b) ? 131075 : ("00000fff".equals(apiError.b) ? 131076 : ("00000110".equals(apiError.b) ? 131077 : ("00000112".equals(apiError.b) ? 131078 : ("00000016".equals(apiError.b) ? 131079 : ("00000018".equals(apiError.b) ? 131080 : -1))))))))));
                    break;

                  case NETWORK:
                    callback.onNetworkError(new SpNetworkError(e, 65537));
                    break;

                  case HTTP:
                    callback.onNetworkError(new SpNetworkError(e, 65539));
                    break;

                  case UNKNOWN:
                    callback.onNetworkError(new SpNetworkError(e, -1));
                    break;

                  // Any other kind ends here without any callback being invoked.
                  default:
                    break;
                }
              }
            }
          },  new d0_2.b_2()
          {
            public void b() {
              if (callback != null)
                callback.onCancel();
            }
          });
    }


    /**
     * Does nothing before the first execute. The call is not cleared afterwards, so repeated
     * cancels reach the same call.
     */
    public void cancel() {
      if (this.call != null)
        this.call.cancel();
    }
  }
}

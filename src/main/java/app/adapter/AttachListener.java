/*
 * Callback that is handed the ConcatAdapter a header source was attached to.
 */
package app.adapter;

public interface AttachListener {

    public void onAttached(ConcatAdapter adapter);

}

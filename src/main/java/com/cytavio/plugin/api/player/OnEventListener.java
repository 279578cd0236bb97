/*
 * Callbacks a player uses to report preparation, start, named events and its end.
 */
package com.cytavio.plugin.api.player;

public interface OnEventListener {

    public void onPrepare();

    public void onStart();

    public void onEvent(AbstractPlayer player, String event, Object... args);

    public void onFinished();
}

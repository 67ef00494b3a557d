package com.cyledor.cocosplay.callback;

/**
 * Set by the app to follow the downloads of games; kept by CocosPlay.
 */
public interface AnalyseDownloadListener {
}

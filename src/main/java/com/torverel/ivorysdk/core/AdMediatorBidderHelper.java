package com.torverel.ivorysdk.core;

public abstract class AdMediatorBidderHelper
{
    protected final Boolean CanOverwriteKeywords()
    {
        String debugKeywords = Ivory_Java.Instance.Debug.GetDebugKeywords();

        // An empty debug keyword string lets every bidder set keywords; otherwise only a bidder
        // whose name appears in it may.
        return debugKeywords.isEmpty() || debugKeywords.contains(GetDebugKeywordsName());
    }

    protected abstract String GetDebugKeywordsName();


    public void SetKeywords(String keywords)
    {
        if (CanOverwriteKeywords())
            InternalSetKeywords(keywords);
    }
    protected abstract void InternalSetKeywords(String keywords);


    public abstract void LoadBidderAd();


    /**
     * Final so the debug keywords are applied before any subclass sees the result.
     */
    public final void OnMediatorAdLoaded()
    {
        // Apply the debug keywords, through SetKeywords' filter, before forwarding the result.
        SetKeywords(Ivory_Java.Instance.Debug.GetDebugKeywords());
        InternalOnMediatorAdLoaded();
    }

    protected abstract void InternalOnMediatorAdLoaded();


    public final void OnMediatorAdLoadFailed(String errorMessage)
    {
        // Apply the debug keywords, through SetKeywords' filter, before forwarding the result.
        SetKeywords(Ivory_Java.Instance.Debug.GetDebugKeywords());
        InternalOnMediatorAdLoadFailed(errorMessage);
    }

    protected abstract void InternalOnMediatorAdLoadFailed(String errorMessage);
}

// Stand-in for the UserVoice feedback SDK's Config (not served): the UserVoice site (host name) to use.
package com.uservoice.uservoicesdk;

public class Config {
    private final String site;

    public Config(String site) {
        this.site = site;
    }

    public String getSite() {
        return site;
    }
}

package com.fendavio.funnypics.funnyismhttpjsonmodels;

import java.util.List;

/**
 * Reply to a favorite change: a success flag, the full favorites list, the added or removed entry,
 * and a username.
 */
public class ContentFavoriteResponseStructure {

    public boolean success;
    public List<String> allfavs;
    public String addedfav;
    public String removedfav;
    public String username;
}

/*
 * Builds a list of integer tag codes through a chain of calls. getInstance swaps in a new empty
 * list, each add call appends one code, and commit returns that list, so every chain must begin
 * with getInstance.
 */
package com.rendario.galabasesdk.logmanager.data;

import java.util.ArrayList;
import java.util.List;

public class GalaTags {

    private static  GalaTags instance=null;
    private static final int PLATFORM =0;
    private static final int CPP =1;
    private static final int GAME =3;
    private static List<Integer> errorTags=new ArrayList<Integer>();

    public static GalaTags getInstance(){
        if(instance==null) instance=new GalaTags();
        // A new list is assigned rather than the old one cleared, so a list returned by an earlier
        // commit keeps its tags.
        errorTags=new ArrayList<Integer>();
        return instance;
    }

    public GalaTags addGameTag(){
        errorTags.add(GAME);
        return instance;
    }

    public GalaTags addCPPTag(){
        errorTags.add(CPP);
        return instance;
    }

    public GalaTags addPlatformTag(){
        errorTags.add(PLATFORM);
        return instance;
    }

    public List<Integer> commit(){
        return errorTags;

    }

}

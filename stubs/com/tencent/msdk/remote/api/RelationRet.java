// Stand-in for Tencent MSDK's RelationRet (com.tencent.msdk.remote.api): the answer to a profile or
// friends query; flag 0 is success and desc names the query.
package com.tencent.msdk.remote.api;

import java.util.Vector;

public class RelationRet {
    public int platform;
    public int flag;
    public String desc;
    public Vector<PersonInfo> persons = new Vector<>();

    @Override
    public String toString() {
        return "RelationRet{platform=" + platform + ", flag=" + flag + ", desc=" + desc + ", persons=" + persons + "}";
    }
}

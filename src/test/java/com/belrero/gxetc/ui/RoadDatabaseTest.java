/*
 * Loads road rows straight through DatabaseHelper.updateRoadOld and reads them back with
 * RoadOldDAL. It checks that the table version stored in AppConfigDAL decides whether a later call
 * replaces the rows.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.RoadOldMDL;
import com.belrero.gxetc.sql.AppConfigDAL;
import com.belrero.gxetc.sql.DatabaseHelper;
import com.belrero.gxetc.sql.RoadOldDAL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** No screen opens the road tables; this loads them the way DatabaseHelper's refresh is meant to be called. */
public class RoadDatabaseTest extends AppTest {

    @Test
    public void roadDataIsStoredOncePerVersionAndReplacedByANewerOne() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        RoadOldDAL roads = new RoadOldDAL(app);
        db.updateRoadOld(1.0f, JSONObject.parseObject("{\"data\":[{\"roadoldid\":\"1\",\"shortname\":\"G72泉南高速\"},"
                + "{\"roadoldid\":\"2\",\"shortname\":\"G80广昆高速\"}]}"));
        assertEquals(2, roads.selectAll().size());
        // Matching is on part of the shortname: 广昆 finds only G80广昆高速, whose id is 2.
        List<RoadOldMDL> found = roads.selectByName("广昆");
        assertEquals(1, found.size());
        assertEquals("2", found.get(0).getRoadoldid());
        assertEquals("1.0", new AppConfigDAL(app).selectByName(GlobalData.SQL_RoadOld).getTableversion());

        String newer = "{\"data\":[{\"roadoldid\":\"3\",\"shortname\":\"G75兰海高速\"}]}";
        // The same version 1.0 with other data is ignored, leaving both rows; 2.0 is newer, so the
        // old rows go and only id 3 remains.
        db.updateRoadOld(1.0f, JSONObject.parseObject(newer));
        assertEquals(2, roads.selectAll().size());
        db.updateRoadOld(2.0f, JSONObject.parseObject(newer));
        assertEquals(1, roads.selectAll().size());
        assertEquals("G75兰海高速", roads.selectByRoadOldid("3").getShortname());
        // Once 2.0 is stored, asking about 2.0 again reports that no update is needed.
        assertFalse(db.isUpdate(2.0f, GlobalData.SQL_RoadOld));
    }
}

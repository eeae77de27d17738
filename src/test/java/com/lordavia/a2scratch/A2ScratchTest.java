package com.lordavia.a2scratch;

import com.lordavia.videoformatconversion.data.MovieRecord;
import com.lordavia.videoformatconversion.data.VideoInfoDao;
import com.lordavia.videoformatconversion.database.DatabaseHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class A2ScratchTest {
    @Test public void a() { once(); }
    @Test public void b() { once(); }
    @Test public void c() { once(); }
    private void once() {
        VideoInfoDao dao = new VideoInfoDao(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));
        dao.insert(new MovieRecord("/x", "t", "d"));
        System.out.println("A2SCRATCH rows=" + dao.queryAll().size() + " path=" + DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().getPath());
    }
}

/*
 * End-to-end test of Segmentation's main method, run in a separate JVM whose working folder is
 * FOLDER so that it reads the test properties. segmentationRun rebuilds the database, seeds
 * profiles, cluster factors and summaries, then runs main and checks the exit code, the job's row
 * in pgagent.zinprocess and the tables it fills. The last argument is the job ID under which the
 * run is recorded in zinprocess.
 */
package project.segment.factor;

import static global.database.TestDatabase.execute;
import static global.database.TestDatabase.value;
import static org.junit.Assert.*;

import global.database.TestDatabase;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SegmentationTest {
   /** Starts main as its users do, in a folder whose properties/test.properties names the test database. */
   static int runMain(String... args) throws Exception {
      // Four fixed entries, the java binary, -cp, the class path and the main class, followed by
      // the arguments.
      String[] cmd = new String[args.length + 4];
      cmd[0] = System.getProperty("java.home") + "/bin/java";
      cmd[1] = "-cp";
      cmd[2] = System.getProperty("java.class.path");
      cmd[3] = Segmentation.class.getName();
      System.arraycopy(args, 0, cmd, 4, args.length);
      Process p = new ProcessBuilder(cmd).directory(new File(TestDatabase.FOLDER)).inheritIO().start();
      // A run longer than 60 seconds is killed, and the second waitFor then returns its exit code.
      if (!p.waitFor(60, TimeUnit.SECONDS))
         p.destroyForcibly();
      return p.waitFor();
   }

   @Test
   public void segmentationRun() throws Exception {
      TestDatabase.recreate();
      // Project 1: solution 5 -> profile 4 -> correlation solution 3, factors 1 and 2.
      // Three groups around (0,0), (10,0) and (0,10); seed sub-samples 10 and 11, the rest at 1.
      execute("INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,char_val) VALUES"
            + " (1,'FACTOR_SLN_PARAM',1001,5,'SELECT_FACTOR','1,2'),(1,'FACTOR_SLN',5,4,NULL,NULL),(1,'PROFILE',4,3,NULL,NULL);"
            + "INSERT INTO customer_normal_profile(proj,analysis_key,cust_sys_key,sample_ind,cust_ind,factor_1,factor_2)"
            + " SELECT 1,5,i,CASE WHEN i<=120 THEN 10 WHEN i<=240 THEN 11 ELSE 1 END,1,"
            + " (i%3=1)::int*10+(i*7%10)/10.0,(i%3=2)::int*10+(i*3%10)/10.0 FROM generate_series(1,300) i;"
            + "INSERT INTO cluster_factor(proj,analysis_key,group_key,factor_1,factor_2) SELECT 1,4,g,g,1 FROM generate_series(0,2) g;"
            + "INSERT INTO customer_cluster_summary(proj,analysis_key,cust_sys_key,cluster_key,spend) SELECT 1,3,i,i%3,2 FROM generate_series(1,300) i;"
            + "INSERT INTO customer_summary(cust_sys_key,spend,quantity,num_tran,num_dept,margin) SELECT i,10,2,1,3,4 FROM generate_series(1,300) i;"
            + "CREATE TABLE customer_segments_1 PARTITION OF customer_segments FOR VALUES IN (1);");

      assertEquals(0, runMain("test", "1", "5", "2", "4", "77"));
      assertEquals("DONE", value("SELECT string_agg(process_status,',') FROM pgagent.zinprocess WHERE job_id=77"));
      // For k = 3 each generated group has one label, and the groups have different labels
      assertEquals(3L, value("SELECT count(DISTINCT seg_3) FROM customer_segments WHERE proj=1 AND analysis_key=5"));
      // Three distinct (i%3, label) pairs alongside three distinct labels mean each group has one
      // label and no two groups share one.
      assertEquals(3L, value("SELECT count(DISTINCT (cust_sys_key%3, seg_3)) FROM customer_segments WHERE proj=1 AND analysis_key=5"));
      assertEquals(0L, value("SELECT count(*) FROM customer_segments WHERE seg_2 IS NULL OR seg_4 IS NULL"));
      // KMEAN's 9 equals 2+3+4, one mean per segment for k = 2, 3 and 4, and INIT and CLUSTERED
      // hold twice that.
      assertEquals("CLUSTERED:18,INIT:18,KMEAN:9", value("SELECT string_agg(t||':'||n,',' ORDER BY t) FROM"
            + " (SELECT cluster_type t,count(*) n FROM segment_cluster_mean GROUP BY cluster_type) c"));
      // For each k the segment summary covers all 300 customers.
      assertEquals("300,300,300", value("SELECT string_agg(s::text,',') FROM (SELECT sum(customer_count) s FROM customer_segment_summary GROUP BY num_segment) t"));
      assertEquals("3000 600", value("SELECT sum(spend)||' '||sum(num_tran*2) FROM customer_segment_summary WHERE num_segment=3"));
      assertEquals("300", value("SELECT string_agg(p.num_val::text,',') FROM project_param p INNER JOIN project_param s"
            + " ON p.parent_key=s.param_key AND s.param_type='SEGMENTATION' AND s.num_val=3 WHERE p.param_type='SEG_PARAM'"));
      assertEquals(3L, value("SELECT count(*) FROM project_param WHERE param_type='SEGMENT_NAME' AND parent_key=(SELECT param_key FROM project_param WHERE param_type='SEGMENTATION' AND num_val=3)"));
      assertEquals(1L, value("SELECT count(*) FROM log_table WHERE message LIKE '--Finished running Segment Summary%num_segment:4'"));

      // A second run updates the project's rows
      execute("UPDATE customer_segments SET seg_3=NULL");
      assertEquals(0, runMain("test", "1", "5", "2", "4"));
      assertEquals(300L, value("SELECT count(*) FROM customer_segments WHERE seg_3 IS NOT NULL"));
      assertEquals(3L, value("SELECT count(*) FROM customer_segment_summary WHERE num_segment=3"));

      // A profile with no selected factors
      assertEquals(1, runMain("test", "2", "6", "2", "4", "78"));
      assertEquals("ERROR java.sql.SQLException: Invalid factor: ", value("SELECT process_status||' '||error_msg FROM pgagent.zinprocess WHERE job_id=78"));

      // Seed customers that all share one profile leave a cluster empty for good: the run still ends
      execute("INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,char_val) VALUES (3,'FACTOR_SLN_PARAM',1003,7,'SELECT_FACTOR','1,2');"
            + "INSERT INTO customer_normal_profile(proj,analysis_key,cust_sys_key,sample_ind,cust_ind,factor_1,factor_2) SELECT 3,7,i,10,1,1,1 FROM generate_series(1,100) i");
      assertEquals(1, runMain("test", "3", "7", "2", "2", "79"));
      assertEquals("ERROR", value("SELECT process_status FROM pgagent.zinprocess WHERE job_id=79"));
   }
}

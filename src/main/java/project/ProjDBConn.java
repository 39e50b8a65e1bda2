/*
 * Database access for a k-means-style customer segmentation. It reads normalized customer factor
 * profiles and keeps cluster means in segment_cluster_mean, keyed by cluster_type ('INIT',
 * 'CLUSTERED' or one the caller gives). It also picks the seed sub-sample with the lowest
 * distortion, writes per-customer segment numbers through temp_customer_segments, and builds
 * segment summaries. Every method puts SQL text into the inherited query field and runs it with
 * runSql or runSqlResult, returning false when that fails. Single values come back through
 * one-element array parameters. runSegmentSummary reads the seg_N columns of customer_segments
 * that updateCustomerSegments fills.
 */
package project;

import global.database.BaseDBConnect;
import global.database.DataWriter;
import global.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProjDBConn extends BaseDBConnect {
  /**
   * Replaces every "#proj_id#" placeholder in the template, so "x_#proj_id#" with "42" gives
   * "x_42".
   */
  protected String getProjTable(String table, String project_id) {
    return table.replace("#proj_id#", project_id);
  }
  
  //for normal analysis table name contains the project_id
  protected String getCustomerSegmentsTable(String project_id) {
    // For example, project "42" gives customer_segments_42; updateCustomerSegments writes to this
    // name only when the solution has no rows yet.
    return "customer_segments_" + project_id;
  }
  
  /**
   * Formats each integer from start to end inclusive and joins the results, so (3,5,"seg_%s",",")
   * gives "seg_3,seg_4,seg_5". If start is greater than end, it returns an empty string. The
   * number is passed as a string so that %s formats it.
   */
  private String repeatStr(int start, int end, String format, String join) {
    String str = "";
    String j = "";
    for (int i=start; i<=end; i++) {
      str+=(j+String.format(format, ""+i));
      j=join;
    }
    return str;
  }
  
  /**
   * Same joining over a string array; the format may reuse its argument with %1$s. For example,
   * ["a","b"] with "(c.mean_%1$s-f.mean_%1$s)^2" and "+" gives
   * "(c.mean_a-f.mean_a)^2+(c.mean_b-f.mean_b)^2".
   */
  private String repeatStr(String[] list, String format, String join) {
    String str = "";
    String j = "";
    for (String s:list) {
      str+=(j+String.format(format, s));
      j=join;
    }
    return str;
  }
  
  /**
   * Each token is pasted straight into column names such as factor_X and mean_X, so any token that
   * is not letters, digits or underscore throws SQLException. An empty string splits to [""],
   * which fails the one-or-more match and throws, as does "a,,b". A trailing comma in "a,b," is
   * dropped by split, so that input is accepted as [a,b].
   */
  private String[] splitFactors(String selected_factors) throws SQLException {
    String[] list = selected_factors.split("\\,");
    for (String f:list) {
      if (!f.matches("[A-Za-z0-9_]+")) throw new SQLException("Invalid factor: "+f);
    }
    return list;
  }
  
  /**
   * Counts pgagent jobs other than SequentialJobChecker whose description does not start with
   * "Trigger", plus zinprocess rows marked RUNNING that started within the last day and belong to
   * a different job. On failure, count is left untouched.
   */
  public boolean checkRunningJob(String jobID, int[] count) throws SQLException {
    query = "SELECT count(*) FROM ("
    +"\n SELECT 1"
    +"\n FROM pgagent.pga_job"
    +"\n WHERE jobname!='SequentialJobChecker' /*AND jobenabled='t'*/"
    +"\n AND jobdesc NOT LIKE 'Trigger%'"
    +"\n UNION ALL"
    +"\n SELECT 1"
    +"\n FROM pgagent.zinprocess"
    +"\n WHERE process_status='RUNNING' AND start_time>now()-interval'1 day' AND job_id!="+sqlNum(jobID)
    +"\n )t";
    if (!runSqlResult()) return false;
    count[0] = Util.ntoi(getReturnResult());
    return true;
  }
  
  /**
   * With several rows for the UID, min picks the lowest status text. With no rows, the aggregate
   * yields SQL NULL, so status[0] can come back null.
   */
  public boolean checkProcessStatus(String UID, String[] status) throws SQLException {
    query = "SELECT min(process_status)"
    +"\n FROM pgagent.zinprocess"
    +"\n WHERE process_uid="+sqlStr(UID);
    if (!runSqlResult()) return false;
    status[0] = (String)getReturnResult();
    return true;
  }
  
  /**
   * COALESCE turns a missing parameter into an empty string rather than null; passing that empty
   * string on to splitFactors makes it throw.
   */
  public boolean getSlnSelectedFactors(String project_id, String profile_key, String[] selected_factors) throws SQLException {
    query = "SELECT COALESCE(max(char_val),'') FROM project_param"
      +"\n WHERE project_id="+sqlNum(project_id)+" AND param_type='FACTOR_SLN_PARAM' AND param_name='SELECT_FACTOR'"
      +"\n AND parent_key="+sqlNum(profile_key);

    if (!runSqlResult()) return false;
    selected_factors[0] = (String)getReturnResult();
    return true;
  }
  
  public boolean getSeedCustomerProfile(String project_id, String profile_key, String selected_factors, int sample_ind, ArrayList<double[]> profile, ArrayList<Double> mean) throws SQLException {
    // seed samples are stored with sample_ind offset by 10
    sample_ind += 10;
    String[] s = splitFactors(selected_factors);
    int num_factor = s.length;

    // Columns come in the order of s, so result column j+1 holds factor s[j].
    query = "SELECT "+repeatStr(s,"factor_%s",",")
      +"\n FROM customer_normal_profile"
      +"\n WHERE proj="+sqlNum(project_id)+" AND analysis_key="+sqlNum(profile_key)
      +"\n   AND sample_ind="+sqlNum(sample_ind)+" ORDER BY cust_sys_key";
    if (!runSqlResult()) return false; 
    // m collects per-factor sums across rows, which are divided by the row count afterwards. Rows
    // (1,2) and (3,6) give sums (4,8) and mean [2,4].
    double[] m = new double[num_factor];
    while (resultSet.next()) {
      double[] p = new double[num_factor];
      for (int j=0; j<num_factor; j++) {
        double d = resultSet.getDouble(j+1);
        p[j]=d; 
        m[j]+=d;
      }
      profile.add(p);
    }
    //calculate means
    int size = profile.size();
    // Skipping the division when profile is empty avoids dividing by zero, and leaves mean
    // unchanged.
    if (size>0) {
      for (int j=0; j<num_factor; j++) mean.add(m[j]/size);
    }
    resultSet.close();
    return true;
  }
  
//clusterMeans is size of total clusters 
  public boolean updateClusterMeans(String project_id, String factor_solution, String cluster_type, String selected_factors, int sample_ind, ArrayList<double[]> clusterMeans) throws SQLException {
    String[] s = splitFactors(selected_factors);
    int num_factor = s.length;

    query = "INSERT INTO segment_cluster_mean(proj,analysis_key,cluster_type,sub_sample,total_cluster,cluster,"
      + repeatStr(s,"mean_%s",",") + ") VALUES ";
    int k = clusterMeans.size();
    // A leading space instead of a comma keeps the first row free of a separator; later rows get
    // ",".
    String comma = " ";
    String common = sqlNum(project_id) + "," + sqlNum(factor_solution) + "," + sqlStr(cluster_type);
    for (int i=0; i<k; i++) {
      query += "\n "+comma+"("+common+","+sqlNum(sample_ind)+","+sqlNum(k)+","+sqlNum(i+1);
      double[] m = clusterMeans.get(i);
      for (int j=0; j<num_factor; j++) {
        query+=","+sqlNum(m[j]);
      }
      comma=",";
      query+=")";
    }
    return runSql();
  }
  
// return the initial cluster means
  public boolean getSegmentInitMean(String project_id, String factor_solution, String selected_factors, int total_cluster, ArrayList<double[]> profile) throws SQLException {
    String[] s = splitFactors(selected_factors);
    int num_factor = s.length;

    query = "SELECT "+repeatStr(s,"mean_%s",",")+""
      +"\n FROM segment_cluster_mean"
      +"\n WHERE proj="+sqlNum(project_id)+" AND analysis_key="+sqlNum(factor_solution)+" AND cluster_type='INIT'" 
      +"\n AND total_cluster="+sqlNum(total_cluster)
      +"\n ORDER BY sub_sample,cluster";
    if (!runSqlResult()) return false;
    while (resultSet.next()) {
      double[] p = new double[num_factor];
      for (int j=0; j<num_factor; j++) {
        p[j]= resultSet.getDouble(j+1); 
      }
      profile.add(p);
    }
    resultSet.close();
    return true;
  }

  /**
   * Uses the same +10 seed-sample offset as getSeedCustomerProfile. It looks for the customer
   * whose squared Euclidean distance from cluster ind's mean is largest. Factors a,b with mean
   * (1,2) produce ORDER BY (factor_a - 1)^2+(factor_b - 2)^2 DESC LIMIT 1. The array m is
   * overwritten in place, so the list's existing entry already changes before set is called. With
   * no rows, m is untouched, message is set and the method returns false.
   */
  public boolean getCustomerMeanZeroCluster(String project_id, String profile_key, String selected_factors, int sample_ind, ArrayList<double[]> clusterMeans, int ind) throws SQLException {
    sample_ind += 10;
    double[] m = clusterMeans.get(ind);
    String sum = "";
    String add = "";
    String[] s = splitFactors(selected_factors);
    int num_factor = s.length;
    for (int j=0; j<num_factor; j++) {
      sum+=add+"(factor_"+s[j]+" - "+sqlNum(m[j])+")^2";
      add = "+";
    }
    query = "SELECT "+repeatStr(s,"factor_%s",",")+""
      +"\n FROM customer_normal_profile"
      +"\n WHERE proj="+sqlNum(project_id)+" AND analysis_key="+sqlNum(profile_key)
      +"\n   AND sample_ind="+sqlNum(sample_ind)
      +"\n ORDER BY "+sum+" DESC LIMIT 1;";
    if (!runSqlResult()) return false;
    if (resultSet.next()) {
      for (int j=0; j<num_factor; j++) {
        m[j]= resultSet.getDouble(j+1); 
      }
      clusterMeans.set(ind,m);
      resultSet.close();
      return true;
    }
    resultSet.close();
    message = "No results returned when getting customer mean for zero cluster";
    return false;
  }
  
  /**
   * Removes rows of every cluster_type whose total_cluster lies in the inclusive range minSegment
   * to maxSegment.
   */
  public boolean clearClusterMeans(String project_id, String analysis, int minSegment, int maxSegment) throws SQLException {
    query = "DELETE FROM segment_cluster_mean"
      +"\n WHERE proj="+sqlNum(project_id)+" AND analysis_key="+sqlNum(analysis)
      +"\n   AND total_cluster BETWEEN "+sqlNum(minSegment)+" AND "+sqlNum(maxSegment);
    return runSql();
  }
  
  /**
   * Counts sample_ind values above 1 that have at least 100 profile rows. Samples 2 (150 rows), 3
   * (80) and 11 (200) give 2.
   */
  public boolean getProfileNumSample(String project_id, String profile_key, int[] count) throws SQLException {
    query = "SELECT count(*) FROM ("
      +"\n   SELECT sample_ind,count(*)"
      +"\n   FROM customer_normal_profile"
      +"\n   WHERE proj="+sqlNum(project_id)+" AND analysis_key="+sqlNum(profile_key)+" AND sample_ind>1"
      +"\n   GROUP BY sample_ind HAVING count(*)>=100"
      +"\n )t";
    if (!runSqlResult()) return false;
    count[0] = Util.ntoi(getReturnResult());
    return true;
  }
  
  /**
   * Loads every customer with cust_ind>0 and sample_ind>0, and index i links profile.get(i) to
   * customer.get(i). Each long[] has max_segment+1 slots: slot 0 holds cust_sys_key and slots
   * 1..max_segment start at 0. updateCustomerSegments later reads slots minSegment..maxSegment
   * from these arrays. Rows are appended, so lists passed in non-empty keep their earlier entries.
   */
  public boolean getSampleCustomerProfile(String project_id, String factor_solution, String selected_factors, int max_segment, ArrayList<double[]> profile, HashMap<Integer,long[]> customer) throws SQLException {
    String[] s = splitFactors(selected_factors);
    int num_factor = s.length;

    logProcess("getSampleCustomerProfile 0","getSampleCustomerProfile","-1");
    query = "SELECT cust_sys_key,"+repeatStr(s,"factor_%s",",")+""
      +"\n FROM customer_normal_profile"
      +"\n WHERE cust_ind>0 AND sample_ind>0 AND proj="+sqlNum(project_id)+" AND analysis_key="+sqlNum(factor_solution);
    if (!runSqlResult()) return false;
    int i=0;
    int j=0;
    try {
      while (resultSet.next()) {
        double[] p = new double[num_factor];
        for (j=0; j<num_factor; j++) {
          // Offset by 2 because column 1 is cust_sys_key; Util.ntod converts the raw object.
          p[j]= Util.ntod(resultSet.getObject(j+2));
        }
        profile.add(p);
        long[] c = new long[max_segment+1]; 
        c[0] = resultSet.getLong(1);
        customer.put(i,c);
        i++;
      }
      resultSet.close();
    } catch (Exception ex) {
      // i and j record the row and factor being read when the exception hit, and rows loaded
      // before it stay in profile and customer.
      logProcess("loading error i="+i+", j="+j+"."+ex.getMessage(),"getSampleCustomerProfile","-1");
      return false;
    }
    return true;
  }
  
  /**
   * Scores each INIT sub-sample for this total_cluster. For each f sub-sample and slot n, it sums
   * the squared distances from one c mean to the f means with cluster at most n, then keeps the
   * smallest such sum over all c rows. Those minima are summed over n, and row_number keeps the
   * lowest-scoring sub-sample. Since total_cluster is fixed, one row survives, and a tie is
   * settled arbitrarily. The first selected column is sub_sample; optSeed[0] gets the integer
   * value of getReturnResult.
   */
  public boolean getKmeansDistortion(String project_id, String factor_solution, String selected_factors, int total_cluster, int[] optSeed) throws SQLException {
    String[] s = splitFactors(selected_factors);
    query = "SELECT sub_sample,total_cluster,sumsq FROM ("
      +"\n SELECT t.*,row_number() OVER (PARTITION BY total_cluster ORDER BY sumsq) row_ind"
      +"\n FROM ("
      +"\n   SELECT sub_sample,total_cluster,sum(sumsq) sumsq"
      +"\n   FROM ("
      +"\n     SELECT sub_sample,total_cluster,cluster,min(sumsq) sumsq"
      +"\n     FROM ("
      +"\n       SELECT f.total_cluster,f.sub_sample,l.n AS cluster--,c.sub_sample AS c_sub_sample,c.cluster AS c_cluster"
      +"\n         ,sum("+repeatStr(s,"(c.mean_%1$s-f.mean_%1$s)^2","+")+") AS sumsq"
      +"\n       FROM (SELECT * FROM segment_cluster_mean "
      +"\n         WHERE cluster_type='INIT' AND proj="+sqlNum(project_id)+" AND total_cluster="+sqlNum(total_cluster)+" AND analysis_key="+sqlNum(factor_solution)+") c"
      +"\n       INNER JOIN (SELECT * FROM segment_cluster_mean "
      +"\n         WHERE cluster_type='INIT' AND proj="+sqlNum(project_id)+" AND total_cluster="+sqlNum(total_cluster)+" AND analysis_key="+sqlNum(factor_solution)+") f"
      +"\n       ON c.total_cluster=f.total_cluster"
      +"\n       INNER JOIN ("
      +"\n         WITH RECURSIVE t(n) AS ("
      +"\n         VALUES (1)"
      +"\n           UNION ALL"
      +"\n           SELECT n+1 FROM t WHERE n<"+sqlNum(total_cluster)
      +"\n         )"
      +"\n         SELECT n FROM t"
      +"\n       ) l ON l.n>=f.cluster AND l.n<=f.total_cluster"
      +"\n       GROUP BY f.total_cluster,f.sub_sample,l.n,c.sub_sample,c.cluster"
      +"\n     ) t"
      +"\n     GROUP BY total_cluster,sub_sample,cluster"
      +"\n   ) t"
      +"\n   GROUP BY total_cluster,sub_sample"
      +"\n ) t"
      +"\n ) t"
      +"\n WHERE row_ind=1"
      +"\n ORDER BY row_ind,total_cluster";
    if (!runSqlResult()) return false;
    optSeed[0] = Util.ntoi(getReturnResult());
    return true;
  }
  
  /**
   * Ordered by cluster, so profile entry j is the CLUSTERED mean of cluster j+1 for that one
   * sub-sample.
   */
  public boolean getSegmentClusteredMean(String project_id, String factor_solution, String selected_factors, int total_cluster, int sub_sample, ArrayList<double[]> profile) throws SQLException {
    String[] s = splitFactors(selected_factors);
    int num_factor = s.length;

    query = "SELECT "+repeatStr(s,"mean_%s",",")+""
      +"\n FROM segment_cluster_mean"
      +"\n WHERE proj="+sqlNum(project_id)+" AND analysis_key="+sqlNum(factor_solution)+" AND cluster_type='CLUSTERED'" 
      +"\n AND total_cluster="+sqlNum(total_cluster)+" AND sub_sample="+sqlNum(sub_sample)
      +"\n ORDER BY cluster";
    if (!runSqlResult()) return false;
    while (resultSet.next()) {
      double[] p = new double[num_factor];
      for (int j=0; j<num_factor; j++) {
        p[j]= resultSet.getDouble(j+1); 
      }
      profile.add(p);
    }
    resultSet.close();
    return true;
  }
  
  /**
   * Streams the customer map through DataWriter into temp_customer_segments, with columns
   * cust_sys_key and seg_minSegment..seg_maxSegment. It then merges that table into the customer
   * segments table inside a single DO block. recn counts records written, so an error message can
   * say where it stopped.
   */
  public boolean updateCustomerSegments(String project_id, String job_id, String analysis, int minSegment, int maxSegment, HashMap<Integer,long[]> customer) throws SQLException {
    int recn=0;
    try {
      DataWriter dw = new DataWriter(this);
      dw.openWriter();
      int n = maxSegment-minSegment+1;
      int extra_col = 1;
      // rec is reused for every customer; slot 0 is the key and slots 1..n are segment numbers.
      Object[] rec = new Object[n+extra_col];
      for (Map.Entry<Integer,long[]> entry:customer.entrySet()) {
        long[] seg = entry.getValue();
        rec[0] = seg[0];
        // Maps rec[i] to seg[i+minSegment-1]. With min 3 and max 5, n=3, so rec[1]=seg[3],
        // rec[2]=seg[4] and rec[3]=seg[5]. maxSegment must be below each array's length.
        for (int i=extra_col; i<n+extra_col; i++) rec[i] = seg[i+minSegment-extra_col]; 
        dw.write(rec);
        recn++;
      }
      dw.closeWriter();
      // Column list matches rec's layout, for example "cust_sys_key,seg_3,seg_4,seg_5".
      String col = "cust_sys_key,"+repeatStr(minSegment, maxSegment, "seg_%s", ",");
      if (!dw.loadTable("temp_customer_segments", col, false)) return false;
    } catch (Exception e) {
      message = "update Customer Segments error on "+recn+" : "+e.getMessage();
      System.out.println(message);
      e.printStackTrace();
      Util.logApp("updateCustomerSegments","update Customer Segments error on "+recn+" : "+e.getMessage(),e.getStackTrace(),e);
      return false;
    }
    
    String customer_segments = getCustomerSegmentsTable(project_id);
    knownLongQuery=true;
    query="do  $$/*updateCustomerSegments*/"
      +"\n DECLARE"
      +"\n   v_jobID int:="+sqlNum(job_id)+";"
      +"\n   v_proj int:="+sqlNum(project_id)+";"
      +"\n   v_solution_key int:="+sqlNum(analysis)+";"
      +"\n   v_count int;"
      +"\n BEGIN"
      +"\n   PERFORM logMsg('--Start update Customer Segments, proj:'||v_proj||' solution:'||v_solution_key,'updateCustomerSegments',v_jobID);"
      +"\n   SELECT INTO v_count count(*) FROM (SELECT * FROM customer_segments WHERE proj=v_proj AND analysis_key=v_solution_key LIMIT 1) t;"
      +"\n   IF v_count>0 THEN"
      +"\n     UPDATE customer_segments SET " + repeatStr(minSegment, maxSegment, "seg_%s=NULL", ",")
      +"\n     WHERE proj=v_proj AND analysis_key=v_solution_key;"
      +"\n     UPDATE customer_segments c SET " + repeatStr(minSegment, maxSegment, "seg_%1$s=t.seg_%1$s", ",")
      +"\n     FROM temp_customer_segments t"
      +"\n     WHERE t.cust_sys_key=c.cust_sys_key AND c.proj=v_proj AND c.analysis_key=v_solution_key;"
      +"\n     INSERT INTO customer_segments(proj,analysis_key,cust_sys_key,"+ repeatStr(minSegment, maxSegment, "seg_%s", ",") + ")"
      +"\n     SELECT v_proj,v_solution_key,t.cust_sys_key,"+ repeatStr(minSegment, maxSegment, "t.seg_%s", ",") 
      +"\n     FROM temp_customer_segments t"
      +"\n     LEFT OUTER JOIN customer_segments c"
      +"\n     ON c.cust_sys_key=t.cust_sys_key AND c.proj=v_proj AND c.analysis_key=v_solution_key"
      +"\n     WHERE c.cust_sys_key IS NULL;"
      +"\n   ELSE"
      +"\n     INSERT INTO "+customer_segments+"(proj,analysis_key,cust_sys_key,"+ repeatStr(minSegment, maxSegment, "seg_%s", ",") + ")"
      +"\n     SELECT v_proj,v_solution_key,cust_sys_key,"+ repeatStr(minSegment, maxSegment, "seg_%s", ",")+" FROM temp_customer_segments;"
      +"\n   END IF;"
      +"\n   TRUNCATE TABLE temp_customer_segments;"
      +"\n   PERFORM logMsg('--Finished update Customer Segments, proj:'||v_proj||' solution:'||v_solution_key,'updateCustomerSegments',v_jobID);"
      +"\n END;$$;";
    return runSql();
  }
  
  /**
   * Rebuilds customer_segment_summary for one segment count of a solution, taking segment
   * membership from the seg_N column of customer_segments. num_segment is an int, so it can go
   * straight into a column name: 4 gives seg_4. create_segment decides whether a new SEGMENTATION
   * parameter with named segments is created or the existing one is reused.
   */
  public boolean runSegmentSummary(String project_id, String job_id, String analysis, String selected_factors, int num_segment, boolean create_segment) throws SQLException {
    String[] s = splitFactors(selected_factors);
    knownLongQuery=true;
    query="do  $$/*runSegmentSummary*/"
      +"\n DECLARE"
      +"\n   v_jobID int:="+sqlNum(job_id)+";"
      +"\n   v_count int;"
      +"\n   v_proj int:="+sqlNum(project_id)+";"
      +"\n   v_num_segment int:="+sqlNum(num_segment)+";"
      +"\n   v_solution_key int:="+sqlNum(analysis)+";"
      +"\n   v_seg_solution int;"
      +"\n   v_profile_key int;"
      +"\n   v_corr_solution int;"
      +"\n   v_rowcount int;"
      +"\n BEGIN"
      +"\n   PERFORM logMsg('--Start running Segment Summary, proj:'||v_proj||' solution:'||v_solution_key||' num_segment:'||v_num_segment,'runSegmentSummary',v_jobID);"
      +"\n   DELETE FROM customer_segment_summary"
      +"\n   WHERE proj=v_proj AND analysis_key IN (SELECT param_key FROM project_param "
      +"\n       WHERE project_id=v_proj AND param_type='SEGMENTATION' AND parent_key=v_solution_key AND num_val=v_num_segment);";
    // The summary delete above has to run first, because its subquery finds rows through the
    // SEGMENTATION parameter that this branch then deletes. The new key comes from sub_proj_seq,
    // and the recursive CTE adds SEGMENT_NAME rows 'Seg 1'..'Seg N' with num_val n.
    if (create_segment) {
      query+="\n   DELETE FROM project_param "
        +"\n   WHERE project_id=v_proj AND param_type IN ('SEGMENT_NAME','SEG_PARAM') AND parent_key IN (SELECT param_key FROM project_param "
        +"\n       WHERE project_id=v_proj AND param_type='SEGMENTATION' AND parent_key=v_solution_key AND num_val=v_num_segment);"
        +"\n   DELETE FROM project_param "
        +"\n   WHERE project_id=v_proj AND param_type='SEGMENTATION' AND parent_key=v_solution_key AND num_val=v_num_segment;"
        +"\n   SELECT INTO v_seg_solution nextval('sub_proj_seq');"
        +"\n   INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,num_val,created_date,created_by)"
        +"\n   VALUES(v_proj,'SEGMENTATION',v_seg_solution,v_solution_key,NULL,v_num_segment,now(),"+sqlStr(getUser())+");"
        +"\n   INSERT INTO project_param(project_id,param_type,param_key,parent_key,param_name,num_val,created_date,created_by)"
        +"\n   WITH RECURSIVE t(n) AS ("
        +"\n     VALUES (1)"
        +"\n     UNION ALL"
        +"\n     SELECT n+1 FROM t WHERE n<v_num_segment"
        +"\n   )"
        +"\n   SELECT v_proj,'SEGMENT_NAME',nextval('sub_proj_seq'),v_seg_solution,'Seg '||n,n,now(),"+sqlStr(getUser())+" FROM t;";
    }
    else {
      // If no matching SEGMENTATION row exists, PL/pgSQL's SELECT INTO leaves v_seg_solution NULL.
      query+="\n   SELECT INTO v_seg_solution param_key FROM project_param "
        + "\n    WHERE project_id=v_proj AND param_type='SEGMENTATION' AND parent_key=v_solution_key AND num_val=v_num_segment;";
    }
    // Walks up project_param: the solution's parent is the profile key, and its parent is the
    // correlation solution used for customer_cluster_summary. temp_customer_org_profile is
    // truncated wholesale before a reload, so it caches one proj/solution at a time and is reused
    // while it still holds rows for this pair. Each customer factor there is the spend-weighted
    // sum of cluster factors. In the summary insert, factor_sum is the sum of per-factor totals:
    // factors a,b give "fa+fb". t.* fills segment_ind, customer_count and the factor columns in
    // insert order. The averages divide by customer_count, rounded to 10 places. ASSIGNED_CUST is
    // replaced with the total customer_count over all segments.
    query+="\n   SELECT INTO v_profile_key parent_key FROM project_param where param_key=v_solution_key;"
      +"\n   SELECT INTO v_corr_solution parent_key FROM project_param where param_key=v_profile_key;"
      +"\n   TRUNCATE temp_customer_cluster_summary;"
      +"\n   SELECT INTO v_count count(*) FROM (SELECT * FROM temp_customer_org_profile WHERE proj=v_proj AND analysis_key=v_solution_key LIMIT 1) t;"
      +"\n   IF v_count< 1 THEN"
      +"\n     PERFORM logMsg('Reloading temp_customer_org_profile','runSegmentSummary',v_jobID);"
      +"\n     TRUNCATE TABLE temp_customer_org_profile;"
      +"\n     INSERT INTO temp_customer_org_profile(proj,analysis_key,cust_sys_key,"+repeatStr(s,"factor_%s",",")+")"
      +"\n     SELECT v_proj,v_solution_key,c.cust_sys_key,"+repeatStr(s,"sum(c.spend*f.factor_%s)",",")
      +"\n     FROM cluster_factor f"
      +"\n     INNER JOIN customer_cluster_summary c"
      +"\n     ON f.group_key=c.cluster_key AND c.proj=v_proj AND c.analysis_key=v_corr_solution"
      +"\n     WHERE f.proj=v_proj AND f.analysis_key=v_profile_key"
      +"\n     GROUP BY c.cust_sys_key;"
      +"\n     GET DIAGNOSTICS v_rowcount = ROW_COUNT;"
      +"\n     PERFORM logMsg('Reloaded temp_customer_org_profile, rows '||v_rowcount,'runSegmentSummary',v_jobID);"
      +"\n   END IF;"
      +"\n   PERFORM logMsg('Running customer_segment_summary','runSegmentSummary',v_jobID);"
      +"\n   INSERT INTO customer_segment_summary(proj,analysis_key,num_segment,factor_sum,segment_ind,customer_count,"+repeatStr(s,"factor_%s",",")+")"
      +"\n   SELECT v_proj,v_seg_solution,v_num_segment,"+repeatStr(s,"f%s","+")+",t.*"
      +"\n   FROM ("
      +"\n     SELECT s.seg_"+num_segment+" AS segment_ind,count(*) AS customer_count,"+repeatStr(s,"sum(factor_%1$s) AS f%1$s",",")
      +"\n     FROM customer_segments s"
      +"\n     INNER JOIN temp_customer_org_profile p"
      +"\n     ON s.cust_sys_key=p.cust_sys_key"
      +"\n     WHERE s.proj=v_proj AND s.analysis_key=v_solution_key AND s.seg_"+num_segment+" IS NOT NULL"
      +"\n     GROUP BY s.seg_"+num_segment
      +"\n   ) t;"
      +"\n     GET DIAGNOSTICS v_rowcount = ROW_COUNT;"
      +"\n     PERFORM logMsg('Inserted into customer_segment_summary, rows '||v_rowcount,'runSegmentSummary',v_jobID);"
      +"\n   PERFORM logMsg('Updating segment summary','runSegmentSummary',v_jobID);"
      +"\n   UPDATE customer_segment_summary AS s"
      +"\n   SET spend=t.spend,quantity=t.quantity,num_tran=t.num_tran,avg_dept=round(t.num_dept*1.0/s.customer_count,10),margin=t.margin"
      +"\n   FROM ("
      +"\n     SELECT s.seg_"+num_segment+" AS segment_ind,sum(c.spend) AS spend,sum(c.quantity) AS quantity,sum(c.num_tran) AS num_tran,sum(c.num_dept) AS num_dept,sum(c.margin) AS margin"
      +"\n     FROM customer_segments s"
      +"\n     INNER JOIN customer_summary c"
      +"\n     ON s.cust_sys_key=c.cust_sys_key"
      +"\n     WHERE s.proj=v_proj AND s.analysis_key=v_solution_key AND s.seg_"+num_segment+" IS NOT NULL"
      +"\n     GROUP BY s.seg_"+num_segment
      +"\n   ) t"
      +"\n   WHERE s.segment_ind=t.segment_ind AND s.proj=v_proj AND s.analysis_key=v_seg_solution AND s.num_segment=v_num_segment;"
      +"\n   PERFORM logMsg('Updating segment avg_prod_group','runSegmentSummary',v_jobID);"
      +"\n   UPDATE customer_segment_summary AS s"
      +"\n   SET avg_prod_group=round(t.num_prod_group*1.0/s.customer_count,10)"
      +"\n   FROM ("
      +"\n     SELECT s.seg_"+num_segment+" AS segment_ind,count(*) AS num_prod_group"
      +"\n     FROM customer_segments s"
      +"\n     INNER JOIN customer_cluster_summary c"
      +"\n     ON s.cust_sys_key=c.cust_sys_key AND c.proj=v_proj AND c.analysis_key=v_corr_solution"
      +"\n     WHERE s.proj=v_proj AND s.analysis_key=v_solution_key AND s.seg_"+num_segment+" IS NOT NULL"
      +"\n     GROUP BY s.seg_"+num_segment
      +"\n   ) t"
      +"\n   WHERE s.segment_ind=t.segment_ind AND s.proj=v_proj AND s.analysis_key=v_seg_solution AND s.num_segment=v_num_segment;"
      +"\n   DELETE FROM project_param"
      +"\n   WHERE project_id=v_proj AND parent_key=v_seg_solution AND param_type='SEG_PARAM' AND param_name='ASSIGNED_CUST';"
      +"\n   INSERT INTO project_param(project_id,param_type,parent_key,param_name,num_val,created_date,created_by)"
      +"\n   SELECT v_proj,'SEG_PARAM',v_seg_solution,'ASSIGNED_CUST',sum(customer_count),now(),"+sqlStr(getUser())
      +"\n   FROM customer_segment_summary"
      +"\n   WHERE proj=v_proj AND analysis_key=v_seg_solution AND num_segment=v_num_segment;"
      +"\n   PERFORM logMsg('--Finished running Segment Summary, proj:'||v_proj||' solution:'||v_solution_key||' num_segment:'||v_num_segment,'runSegmentSummary',v_jobID);"
      +"\n END;$$;";
    return runSql();
  }


}

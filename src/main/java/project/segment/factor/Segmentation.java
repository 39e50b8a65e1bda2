/*
 * Runs k-means customer segmentation for every segment count from minSegment to maxSegment, using
 * profiles and cluster means loaded from and saved through ProjDBConn. buildCustomerSegment chains
 * three stages, and the first to fail stops the run. getKmeans clusters each seed sub-sample and
 * then clusters the per-sample initial means. allocateCustomers clusters the sample customers from
 * a chosen set of means and saves labels, and createSegmentSummary asks the database for a summary
 * per segment count. kMeans is shared by all stages and changes the caller's means, labels and
 * cluster sizes in place.
 */
package project.segment.factor;

import global.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import project.ProjDBConn;

public class Segmentation
{
    /**
     * Compared against the level passed to log, so only levels of 1 or less are printed and
     * logged; the level 10 and 50 traces stay silent unless this is raised.
     */
    private int debug = 1;
    private String jobID = "";
    /**
     * Replaced with the database sample count in getKmeans, so calcKmeansSubs must run after that
     * call.
     */
    private int subSamples = 10;
    private ProjDBConn conn;
    private int minSegment;
    private int maxSegment;
    private int numFactor;
    private String selectedFactors;
    private String projectID;
    private String profile_key;
    /**
     * Set only by log calls with a negative level or by kMeans input checks; getErrorMessage falls
     * back to the connection's message when this is empty.
     */
    private String message = "";

    public Segmentation(ProjDBConn conn, String projectID, String profile_key, int minSegment, int maxSegment, String themes, String jobID)
    {
        // Reversed bounds are swapped, so a request for 5..3 runs the segment counts 3, 4 and 5.
        if (minSegment > maxSegment)
        {
            int t = maxSegment;
            maxSegment = minSegment;
            minSegment = t;
        }
        this.conn = conn;
        this.projectID = projectID;
        this.profile_key = profile_key;
        this.minSegment = minSegment;
        this.maxSegment = maxSegment;
        // Counts comma-separated theme names: "a,b,c" gives 3. kMeans compares only the first
        // numFactor entries of each profile row.
        numFactor = themes.split("\\,").length;
        selectedFactors = themes;
        this.jobID = jobID;
    }

    public String getErrorMessage()
    {
        return Util.strEmpty(message) ? conn.getErrorMsg() : message;
    }

    private boolean logQueryError(String msg)
    {
        log(1, "Query falied " + msg + ":" + conn.getErrorMessage());
        return false;
    }

    /**
     * A negative level also keeps msg as the error message, and it always passes the debug check.
     * Failures while writing the process log are swallowed, so logging never stops a run.
     */
    private void log(int level, String msg)
    {
        if (level < 0)
        {
            message = msg;
        }
        try
        {
            if (debug >= level)
            {
                conn.logProcess(msg, "Segmentation", jobID);
            }
        } catch (Exception e)
        {
        }
        if (debug >= level)
        {
            if (level == 1)
            {
                msg = "***" + msg;
            }
            System.out.println(msg);
        }
    }

    private void fill(ArrayList<Integer> list, Integer v)
    {
        for (int i = 0; i < list.size(); i++)
        {
            list.set(i, v);
        }
    }

    /**
     * The do-while adds at least one element, so a size of 0 or less still returns a one-element
     * list.
     */
    private ArrayList<Integer> arrayList(Integer v, int size)
    {
        ArrayList<Integer> list = new ArrayList<Integer>();
        do
        {
            list.add(v);
        } while (list.size() < size);
        return list;
    }

    /**
     * Returns 0, 1, ..., size-1 in order; calcKmeansMod uses these as the customer indexes whose
     * profiles become the starting means.
     */
    private ArrayList<Integer> randNoReplace(int n, int size)
    {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < size; i++)
        {
            list.add(i);
        }
        return list;
    }

    /**
     * Lloyd-style iteration over the first sample rows. Each pass assigns every row to the nearest
     * mean by squared distance over f factors, then recomputes the means of the non-empty
     * clusters. It stops when no label changes or after iter_max passes. It returns false only on
     * empty inputs. Non-convergence and empty clusters are only recorded in message while still
     * returning true, so callers check sizeCluster themselves.
     */
    private boolean kMeans(ArrayList<double[]> normCustProfile, ArrayList<double[]> clusterMeans, ArrayList<Integer> sizeCluster, ArrayList<Integer> initCluster, int sample, int seg, int f)
    {
        if (normCustProfile.size() < 1 || clusterMeans.size() < 1 || sizeCluster.size() < 1 || initCluster.size() < 1)
        {
            message = "Invalid keam input";
            return false;
        }
        Date start = new Date();
        log(10, "Run kMeans3: sample=" + sample + ",num seg=" + seg + ",f=" + f);
        log(50, "profile:" + normCustProfile.size() + ",means:" + clusterMeans.size() + ",size:" + sizeCluster.size() + ",initCust:" + initCluster.size());
        int iter = 0;
        int iter_max = 2500;
        boolean no_change_flag = true;
        while (true)
        {
            no_change_flag = true;
            // Sizes are recounted from zero on each pass, so whatever the caller left in
            // sizeCluster is only a placeholder.
            fill(sizeCluster, 0);
            for (int i = 0; i < sample; i++)
            {
                double minSumSq = Double.MAX_VALUE;
                int minSumSq_ind = -1;
                for (int j = 0; j < seg; j++)
                {
                    double d2 = 0;
                    for (int j2 = 0; j2 < f; j2++)
                    {
                        double d = normCustProfile.get(i)[j2] - clusterMeans.get(j)[j2];
                        d2 += d * d;
                    }
                    // Strict comparison keeps the lower cluster index on equal distances.
                    if (d2 < minSumSq)
                    {
                        minSumSq = d2;
                        minSumSq_ind = j;
                    }
                }

                if (minSumSq_ind >= 0)
                {
                    // Callers start labels at seg, which is no valid cluster, so every unseeded
                    // row counts as a change on the first pass and at least one update runs.
                    if (initCluster.get(i) != minSumSq_ind)
                    {
                        no_change_flag = false;
                        initCluster.set(i, minSumSq_ind);
                    }
                    sizeCluster.set(minSumSq_ind, sizeCluster.get(minSumSq_ind) + 1);
                }
            }

            if (no_change_flag || iter >= iter_max)
            {
                break;
            }

            // Empty clusters keep their previous mean instead of being reset to zero, which would
            // pull every row toward the origin.
            for (int i = 0; i < seg; i++) // zero out clustermeans of non-zero sizes clusters
            {
                if (sizeCluster.get(i) > 0)
                {
                    Arrays.fill(clusterMeans.get(i), 0);
                }
            }

            for (int i = 0; i < sample; i++) // for each customer
            {
                for (int j = 0; j < f; j++) // for each factor
                {
                    clusterMeans.get(initCluster.get(i))[j] += normCustProfile.get(i)[j];
                }
            }

            for (int i = 0; i < seg; i++)
            {
                if (sizeCluster.get(i) > 0)
                {
                    for (int j = 0; j < f; j++)
                    {
                        // Sums become means; with sizes {2,0} and sums {4,6} for cluster 0, the
                        // mean is {2,3} and cluster 1 is left as it was.
                        clusterMeans.get(i)[j] /= sizeCluster.get(i);
                    }
                }
            }

            ++iter;
            if (iter > iter_max)
            {
                break;
            }
        }
        if (iter >= iter_max)
        {
            log(-1, "Could not converge.");
        } else
        {
            log(10, "kMeans Converged in " + iter + " tries.");
        }
        // Checked after the loop so callers see the same empty-cluster state that sizeCluster
        // holds.
        if (Collections.min(sizeCluster) == 0)
        {
            log(-1, "Cluster with zero elements. Sample: " + sample + " converged in " + iter + " tries");
        }
        log(10, "kmean Done: " + Util.diff(start));
        return true;
    }

    /**
     * Clusters one seed sample for each segment count and saves the result as INIT means.
     * Returning true without work, as for fewer than 100 customers, lets getKmeans continue with
     * the next sample; false stops the whole run.
     */
    private boolean calcKmeansMod(int sample_ind) throws Exception
    {
        ArrayList<double[]> normCustProfile = new ArrayList<double[]>();
        ArrayList<Double> normMeans = new ArrayList<Double>();
        if (!conn.getSeedCustomerProfile(projectID, profile_key, selectedFactors, sample_ind, normCustProfile, normMeans))
        {
            return false;
        }
        int size = normCustProfile.size();
        log(50, "Loaded normCustProfile:" + size + ",normMeans:" + normMeans);
        if (size < 1)
        {
            log(-1, "No customers found for sample:" + sample_ind + ", process stopped.");
            return false;
        }
        if (size < 100)
        {
            log(-1, "Too few customers, process escaped.");
            return true;
        }
        for (int seg = minSegment; seg <= maxSegment; seg++)
        {
            ArrayList<Integer> initCustomers = randNoReplace(size, seg);
            ArrayList<double[]> clusterMeans = new ArrayList<double[]>();
            // Every label starts at the out-of-range value seg; the loop below then gives each
            // seed customer its own cluster, so with seg 3 customers 0, 1 and 2 get labels 0, 1
            // and 2.
            ArrayList<Integer> initCluster = arrayList(seg, size); // initial cluster label (customer index is the element index, value is the cluster index)
            ArrayList<Integer> sizeCluster = arrayList(0, seg);
            int i = 0;
            for (Integer i2 : initCustomers)
            {
                clusterMeans.add(normCustProfile.get(i2).clone());
                initCluster.set(i2, i++);
            }
            boolean zeroElement = true;
            int tries = 0;
            // An empty cluster gets a new mean from getCustomerMeanZeroCluster and kMeans runs
            // again with the current labels, until every cluster has members or after 100 tries.
            do
            {
                if (!kMeans(normCustProfile, clusterMeans, sizeCluster, initCluster, size, seg, numFactor))
                {
                    return false;
                }
                if (Collections.min(sizeCluster) == 0)
                {
                    zeroElement = true;
                    for (i = 0; i < seg; i++)
                    {
                        if (sizeCluster.get(i) == 0)
                        {
                            // Only the empty clusters get a replacement mean; the labels from the
                            // last run are kept, so the retry continues from the current
                            // assignment.
                            if (!conn.getCustomerMeanZeroCluster(projectID, profile_key, selectedFactors, sample_ind, clusterMeans, i))
                            {
                                return false;
                            }
                        }
                    }
                } else
                {
                    zeroElement = false;
                }
            } while (zeroElement && ++tries < 100);
            // If clusters were still empty after 100 tries, no INIT means are stored for this
            // segment count and the loop moves on.
            if (!zeroElement)
            {
                // successfully converged
                if (!conn.updateClusterMeans(projectID, profile_key, "INIT", selectedFactors, sample_ind, clusterMeans))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For each segment count, treats the stored initial means of all sub-samples as data points.
     * It reclusters them once per sub-sample, each time seeding from that sub-sample's block of
     * seg rows, and saves the result as CLUSTERED means keyed by the sub-sample index.
     */
    private boolean calcKmeansSubs() throws Exception
    {
        for (int seg = minSegment; seg <= maxSegment; seg++)
        {
            ArrayList<double[]> normProfile = new ArrayList<double[]>();
            if (!conn.getSegmentInitMean(projectID, profile_key, selectedFactors, seg, normProfile))
            {
                return logQueryError("getSegmentInitMean");
            }
            ArrayList<Integer> initCluster = arrayList(seg, normProfile.size()); // initial cluster label (customer index is the element index, value is the cluster index)
            ArrayList<Integer> sizeCluster = arrayList(0, seg);
            for (int s = 0; s < subSamples; s++)
            {
                ArrayList<double[]> clusterMeans = new ArrayList<double[]>();
                // Labels are reset on each pass, since kMeans left them from the previous
                // sub-sample.
                fill(initCluster, seg);
                for (int i = 0; i < seg; i++)
                {
                    // Row s*seg+i is mean i of sub-sample s: with seg 4, sub-sample 2 seeds from
                    // rows 8 to 11.
                    clusterMeans.add(normProfile.get(s * seg + i).clone());
                    initCluster.set(i, i);
                    sizeCluster.set(i, 1);
                }
                // Only the first subSamples*seg rows are clustered, which assumes one block of seg
                // means per sub-sample.
                if (!kMeans(normProfile, clusterMeans, sizeCluster, initCluster, subSamples * seg, seg, numFactor))
                {
                    return false;
                }
                if (!conn.updateClusterMeans(projectID, profile_key, "CLUSTERED", selectedFactors, s, clusterMeans))
                {
                    return this.logQueryError("updateClusterMeans");
                }
            }
        }
        return true;
    }

    public boolean buildCustomerSegment()
            throws Exception
    {
        // Cleared so an earlier run's message can't be reported for this one.
        this.message = "";
        if (!getKmeans())
        {
            return false;
        }
        if (!allocateCustomers())
        {
            return false;
        }
        if (!createSegmentSummary())
        {
            return false;
        }
        return true;
    }

    public boolean getKmeans()
            throws Exception
    {
        // Old means for the segment range are cleared first, so the rows written later are all
        // from this run.
        if (!conn.clearClusterMeans(this.projectID, this.profile_key, this.minSegment, this.maxSegment))
        {
            return logQueryError("clearClusterMeans");
        }
        int[] count = new int[1];
        if (!conn.getProfileNumSample(this.projectID, this.profile_key, count))
        {
            return logQueryError("getProfileNumSample");
        }
        this.subSamples = count[0];
        log(1, "Running calcKmeansMod for " + this.subSamples + " sub samples");
        for (int s = 0; s < this.subSamples; s++)
        {
            if (!calcKmeansMod(s))
            {
                return false;
            }
        }
        log(1, "Running calcKmeansSubs");
        if (!calcKmeansSubs())
        {
            return false;
        }
        // Drops the per-sample arrays before allocateCustomers loads the full customer profile
        // set.
        System.gc();
        return true;
    }

    /**
     * Loads the sample customers once. For each segment count it takes the means chosen through
     * getKmeansDistortion, runs kMeans over every customer and writes each label into that
     * customer's array at index seg. One updateCustomerSegments call then saves all counts
     * together.
     */
    public boolean allocateCustomers()
            throws Exception
    {
        log(1, "Start allocate customers");
        ArrayList<double[]> normCustProfile = new ArrayList<double[]>();
        HashMap<Integer, long[]> customer = new HashMap<Integer, long[]>();
        if (!conn.getSampleCustomerProfile(this.projectID, this.profile_key, this.selectedFactors, this.maxSegment, normCustProfile, customer))
        {
            return logQueryError("getSampleCustomerProfile");
        }
        log(1, "done getSampleCustomerProfile");
        int num_customer = normCustProfile.size();
        log(50, "Loaded normCustProfile:" + num_customer);
        for (int seg = this.minSegment; seg <= this.maxSegment; seg++)
        {
            log(1, "allocateCustomers segment:" + seg);
            int[] optSeed = new int[1];
            if (!conn.getKmeansDistortion(this.projectID, this.profile_key, this.selectedFactors, seg, optSeed))
            {
                return logQueryError("getKmeansDistortion");
            }
            log(50, "Distortion seg=" + seg + ", optSeed=" + optSeed[0]);
            ArrayList<double[]> clusterMeans = new ArrayList<double[]>();
            if (!conn.getSegmentClusteredMean(this.projectID, this.profile_key, this.selectedFactors, seg, optSeed[0], clusterMeans))
            {
                return logQueryError("getSegmentClusteredMean");
            }
            // Labels start at seg, so every customer is reassigned on the first kMeans pass.
            ArrayList<Integer> initCluster = arrayList(seg, num_customer);
            ArrayList<Integer> sizeCluster = arrayList(0, seg);

            if (!kMeans(normCustProfile, clusterMeans, sizeCluster, initCluster, num_customer, seg, this.numFactor))
            {
                return false;
            }
            // Labels and KMEAN means are stored only when all clusters have members; otherwise
            // this count's slot in each customer array is left as loaded.
            if (Collections.min(sizeCluster) > 0)
            {
                for (int i = 0; i < num_customer; i++)
                {
                    // The map is keyed by row index, so it must hold an entry for every row from 0
                    // to num_customer-1, each with room for index seg.
                    long[] segment = customer.get(i);
                    segment[seg] = initCluster.get(i);
                }

                if (!conn.updateClusterMeans(this.projectID, this.profile_key, "KMEAN", this.selectedFactors, -1, clusterMeans))
                {
                    return logQueryError("updateClusterMeans");
                }
            } else
            {
                log(-1, seg + "-Segment contains 0 cluster");
            }
        }
        log(1, "Updating customer segments");
        if (!conn.updateCustomerSegments(this.projectID, this.jobID, this.profile_key, this.minSegment, this.maxSegment, customer))
        {
            return logQueryError("updateCustomerSegments");
        }
        return true;
    }

    public boolean createSegmentSummary()
            throws Exception
    {
        // One summary request per segment count; the first failure stops the rest.
        for (int seg = this.minSegment; seg <= this.maxSegment; seg++)
        {
            if (!conn.runSegmentSummary(this.projectID, this.jobID, this.profile_key, this.selectedFactors, seg, true))
            {
                return logQueryError("runSegmentSummary");
            }
        }
        return true;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 5)
        {
            System.out.println("Usage: Segmentation <client> <project_id> <profile_key> <min_segment> <max_segment> [<job_id>]");
            System.exit(1);
        }
        // The optional sixth argument is the job id; without it, "-1" is passed to the process log
        // calls.
        String jobID = args.length > 5 ? args[5] : "-1";
        String uid = Util.getUID();
        ProjDBConn conn = new ProjDBConn();
        conn.setClientName(args[0]);
        String[] factors = new String[1];
        // Loads the selected factor list and registers the process; if either fails the program
        // exits before any clustering.
        if (!conn.getSlnSelectedFactors(args[1], args[2], factors)
                || !conn.startZincProcess(jobID, (int) ProcessHandle.current().pid(), args[0], uid, "Segmentation", String.join(" ", args)))
        {
            System.out.println(conn.getErrorMsg());
            System.exit(1);
        }
        String error;
        try
        {
            Segmentation seg = new Segmentation(conn, args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]), factors[0], jobID);
            // A false result reports the segmentation's own message, or the connection's if that
            // is empty; an exception reports its text instead.
            error = seg.buildCustomerSegment() ? null : seg.getErrorMessage();
        } catch (Exception e)
        {
            error = e.toString();
        }
        // Only a clean run marks the process finished; every error path marks it errored, prints
        // the error and exits with status 1.
        if (error == null)
        {
            conn.finishedZincProcess(args[0], uid);
            return;
        }
        conn.erroredZincProcess(args[0], uid, error);
        System.out.println(error);
        System.exit(1);
    }
}

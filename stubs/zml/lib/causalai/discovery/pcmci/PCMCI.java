package zml.lib.causalai.discovery.pcmci;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import zml.lib.causalai.conditionalindependence.ConditionalIndependenceTest;
import zml.lib.causalai.data.DataFrame;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;

/**
 * Stand-in for zml.lib's PCMCI causal discovery (own replacement code), after Runge et al. (2019). PC1 stage:
 * per child, every allowed lagged variable (lags minLag..maxLag, no lag-0 self link) is tested against the child
 * given condition sets of growing size (up to maxConditions) drawn, in lexicographic order and at most
 * maxCombinations per size, from the currently strongest other candidates; a candidate with p > alpha is
 * dropped, strength = smallest |statistic| seen. MCI stage: every allowed link is tested given the child's
 * strongest parents (maxChildConditions) and the parent's own parents shifted by its lag
 * (maxParentConditions); links with p <= alpha and |value| >= valueAbsThreshold are kept. All tests share the
 * sample window t >= 2·maxLag. Children run in parallel on setThreads threads (below 1 = all cores).
 * discardCyclicLinks drops self links, then repeatedly breaks a cycle of the variable graph (lags ignored) by
 * dropping its weakest parent → child pair.
 */
public class PCMCI {

    private final DataFrame data;
    private final ConditionalIndependenceTest test;
    private final LinkAssumptions assumptions;
    private int threads = 1;
    private final List<SignificantLink> links = new ArrayList<>();

    public PCMCI(DataFrame data, ConditionalIndependenceTest test, LinkAssumptions assumptions) {
        if (data == null || test == null) {
            throw new IllegalArgumentException("PCMCI needs a data frame and a conditional independence test");
        }
        this.data = data;
        this.test = test;
        this.assumptions = assumptions;
    }

    public PCMCI setThreads(int threads) {
        this.threads = threads < 1 ? Runtime.getRuntime().availableProcessors() : threads;
        return this;
    }

    public void runPCMCI(PCMCIParameters p) throws ZMLException {
        if (p.minLag < 0 || p.maxLag < p.minLag || p.maxLag < 1 || !(p.alpha > 0 && p.alpha <= 1)) {
            throw new ParameterException(4111, "PCMCI needs 0 <= minLag <= maxLag, maxLag >= 1 and 0 < alpha <= 1");
        }
        String[] names = data.getNames();
        int n = names.length, rows = data.getVariable(0).length - 2 * p.maxLag;
        if (rows < 4) {
            throw new InputDataException(4112, "PCMCI needs more than " + (2 * p.maxLag + 3) + " time steps");
        }
        List<List<int[]>> candidates = new ArrayList<>();
        for (int j = 0; j < n; j++) {
            List<int[]> c = new ArrayList<>();
            for (int tau = p.minLag; tau <= p.maxLag; tau++) {
                for (int i = 0; i < n; i++) {
                    if ((i != j || tau > 0) && (assumptions == null || assumptions.allows(names[i], tau, names[j]))) {
                        c.add(new int[] {i, tau});
                    }
                }
            }
            candidates.add(c);
        }
        List<List<int[]>> parents = runAll(n, j -> pc1(j, new ArrayList<>(candidates.get(j)), p));
        List<List<SignificantLink>> found = runAll(n, j -> mci(j, candidates.get(j), parents, names, p));
        links.clear();
        found.forEach(links::addAll);
    }

    public void discardCyclicLinks() {
        links.removeIf(l -> l.parentIndex == l.childIndex);
        int n = data.getNames().length;
        while (true) {
            double[][] w = new double[n][n];
            for (double[] row : w) {
                Arrays.fill(row, -1);
            }
            for (SignificantLink l : links) {
                w[l.parentIndex][l.childIndex] = Math.max(w[l.parentIndex][l.childIndex], Math.abs(l.value));
            }
            List<Integer> cycle = null;
            int[] state = new int[n];
            for (int s = 0; s < n && cycle == null; s++) {
                cycle = state[s] == 0 ? findCycle(w, s, state, new ArrayDeque<>()) : null;
            }
            if (cycle == null) {
                return;
            }
            int from = -1, to = -1;
            for (int k = 0; k < cycle.size(); k++) {
                int a = cycle.get(k), b = cycle.get((k + 1) % cycle.size());
                if (from < 0 || w[a][b] < w[from][to]) {
                    from = a;
                    to = b;
                }
            }
            int f = from, t = to;
            links.removeIf(l -> l.parentIndex == f && l.childIndex == t);
        }
    }

    public Map<String, List<SignificantLink>> getChildGroupedLinks() {
        String[] names = data.getNames();
        Map<String, List<SignificantLink>> grouped = new LinkedHashMap<>();
        for (int j = 0; j < names.length; j++) {
            List<SignificantLink> l = new ArrayList<>();
            for (SignificantLink s : links) {
                if (s.childIndex == j) {
                    l.add(s);
                }
            }
            if (!l.isEmpty()) {
                l.sort(Comparator.comparingDouble(s -> -Math.abs(s.value)));
                grouped.put(names[j], l);
            }
        }
        return grouped;
    }

    private interface PerChild<T> {
        T run(int child) throws ZMLException;
    }

    private <T> List<T> runAll(int n, PerChild<T> task) throws ZMLException {
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(threads, n)));
        try {
            List<Callable<T>> calls = new ArrayList<>();
            for (int j = 0; j < n; j++) {
                int child = j;
                calls.add(() -> task.run(child));
            }
            List<T> out = new ArrayList<>();
            for (Future<T> f : pool.invokeAll(calls)) {
                out.add(f.get());
            }
            return out;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ZMLException(4113, "PCMCI was interrupted");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof ZMLException) {
                throw (ZMLException) e.getCause();
            }
            throw new ZMLException(4114, "PCMCI failed: " + e.getCause());
        } finally {
            pool.shutdownNow();
        }
    }

    // Values of variable v lagged by lag over the common window t = 2·maxLag .. T-1.
    private double[] lagged(int v, int lag, PCMCIParameters p) {
        double[] x = data.getVariable(v);
        int start = 2 * p.maxLag - lag;
        double[] out = new double[x.length - 2 * p.maxLag];
        System.arraycopy(x, start, out, 0, out.length);
        return out;
    }

    private double[][] conditions(List<int[]> set, PCMCIParameters p) {
        double[][] z = new double[set.size()][];
        for (int k = 0; k < z.length; k++) {
            z[k] = lagged(set.get(k)[0], set.get(k)[1], p);
        }
        return z;
    }

    // PC1 condition selection; returns the child's parents, strongest first.
    private List<int[]> pc1(int j, List<int[]> cand, PCMCIParameters p) {
        double[] y = lagged(j, 0, p);
        Map<int[], Double> strength = new IdentityHashMap<>();
        cand.forEach(c -> strength.put(c, Double.POSITIVE_INFINITY));
        for (int dim = 0; dim <= p.maxConditions && dim < cand.size(); dim++) {
            cand.sort(Comparator.comparingDouble(c -> -strength.get(c)));
            List<int[]> drop = new ArrayList<>();
            for (int[] c : cand) {
                List<int[]> others = new ArrayList<>(cand);
                others.remove(c);
                int[] idx = new int[dim];
                for (int k = 0; k < dim; k++) {
                    idx[k] = k;
                }
                for (int tried = 0; tried < (dim == 0 ? 1 : p.maxCombinations) && idx != null; tried++) {
                    List<int[]> set = new ArrayList<>();
                    for (int k : idx) {
                        set.add(others.get(k));
                    }
                    double[] r = test.test(lagged(c[0], c[1], p), y, conditions(set, p));
                    strength.put(c, Math.min(strength.get(c), Math.abs(r[0])));
                    if (r[1] > p.alpha) {
                        drop.add(c);
                        break;
                    }
                    idx = next(idx, others.size());
                }
            }
            cand.removeAll(drop);
        }
        cand.sort(Comparator.comparingDouble(c -> -strength.get(c)));
        return cand;
    }

    // Next k-subset of 0..n-1 in lexicographic order, or null after the last.
    private static int[] next(int[] idx, int n) {
        int k = idx.length - 1;
        while (k >= 0 && idx[k] == n - idx.length + k) {
            k--;
        }
        if (k < 0) {
            return null;
        }
        idx[k]++;
        for (int m = k + 1; m < idx.length; m++) {
            idx[m] = idx[m - 1] + 1;
        }
        return idx;
    }

    private List<SignificantLink> mci(int j, List<int[]> cand, List<List<int[]>> parents, String[] names,
            PCMCIParameters p) {
        double[] y = lagged(j, 0, p);
        List<SignificantLink> out = new ArrayList<>();
        for (int[] c : cand) {
            List<int[]> set = new ArrayList<>();
            for (int[] q : parents.get(j)) {
                if (set.size() < p.maxChildConditions && !(q[0] == c[0] && q[1] == c[1])) {
                    set.add(q);
                }
            }
            int added = 0;
            for (int[] q : parents.get(c[0])) {
                int[] s = {q[0], q[1] + c[1]};
                if (added < p.maxParentConditions && s[1] <= 2 * p.maxLag && !(s[0] == j && s[1] == 0)
                        && set.stream().noneMatch(e -> e[0] == s[0] && e[1] == s[1])) {
                    set.add(s);
                    added++;
                }
            }
            double[] r = test.test(lagged(c[0], c[1], p), y, conditions(set, p));
            if (r[1] <= p.alpha && Math.abs(r[0]) >= p.valueAbsThreshold) {
                out.add(new SignificantLink(c[0], j, names[c[0]], r[0]));
            }
        }
        return out;
    }

    private static List<Integer> findCycle(double[][] w, int v, int[] state, Deque<Integer> stack) {
        state[v] = 1;
        stack.push(v);
        for (int u = 0; u < w.length; u++) {
            if (w[v][u] >= 0 && state[u] == 1) {
                List<Integer> cycle = new ArrayList<>();
                for (int s : stack) {
                    cycle.add(s);
                    if (s == u) {
                        break;
                    }
                }
                Collections.reverse(cycle);
                return cycle;
            }
            if (w[v][u] >= 0 && state[u] == 0) {
                List<Integer> cycle = findCycle(w, u, state, stack);
                if (cycle != null) {
                    return cycle;
                }
            }
        }
        state[v] = 2;
        stack.pop();
        return null;
    }
}

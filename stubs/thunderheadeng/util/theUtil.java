// Replacement for the maker's library class thunderheadeng.util.theUtil (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.awt.Color;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.SequencedCollection;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.Predicate;

/** General static helpers: collections, surrogate equality, tolerant comparisons, colors, reflection. */
public final class theUtil {
    private theUtil() {}

    // =====================================================================================
    // Filtering and mapping collections
    // =====================================================================================

    /** The elements of {@code source} that are instances of {@code type}, in source order. */
    public static <T> IFilteredCollection<T> filter(Collection<?> source, Class<T> type) {
        return filter(source, type, Predicates.alwaysTrue());
    }

    /** The elements of {@code source} accepted by {@code filter}, in source order. */
    public static <T> IFilteredCollection<T> filter(Collection<? extends T> source, Predicate<? super T> filter) {
        FilteredSet<T> result = new FilteredSet<>(source.size());
        for (T obj : source) {
            if (filter.test(obj)) result.d_items.add(obj);
        }
        result.d_exclusive = result.d_items.size() == source.size();
        return result;
    }

    /** The elements of {@code source} that are instances of {@code type} and accepted by {@code filter}, in source order. */
    public static <T> IFilteredCollection<T> filter(Collection<?> source, Class<T> type, Predicate<? super T> filter) {
        FilteredSet<T> result = new FilteredSet<>(source.size());
        for (Object obj : source) {
            if (type.isInstance(obj)) {
                T t = type.cast(obj);
                if (filter.test(t)) result.d_items.add(t);
            }
        }
        result.d_exclusive = result.d_items.size() == source.size();
        return result;
    }

    /**
     * Result of {@link #filter}: a snapshot of the accepted elements in source order. It can still
     * be modified (add appends an element not yet present, removal works as usual).
     */
    private static final class FilteredSet<T> extends AbstractSet<T> implements IFilteredCollection<T>, Serializable {
        private static final long serialVersionUID = 1L;

        final ArrayList<T> d_items;
        boolean d_exclusive;

        FilteredSet(int capacity) {
            d_items = new ArrayList<>(Math.min(capacity, 64));
        }

        @Override
        public boolean isExclusive() {
            return d_exclusive;
        }

        @Override
        public Iterator<T> iterator() {
            return d_items.iterator();
        }

        @Override
        public int size() {
            return d_items.size();
        }

        @Override
        public boolean contains(Object o) {
            return d_items.contains(o);
        }

        @Override
        public boolean add(T t) {
            if (d_items.contains(t)) return false;
            return d_items.add(t);
        }

        @Override
        public boolean remove(Object o) {
            return d_items.remove(o);
        }

        @Override
        public void clear() {
            d_items.clear();
        }
    }

    /** A new list holding {@code func} applied to each element of {@code source}, in order. */
    public static <A, B> List<B> map(Collection<? extends A> source, Function<? super A, ? extends B> func) {
        List<B> result = new ArrayList<>(source.size());
        for (A a : source) {
            result.add(func.apply(a));
        }
        return result;
    }

    /** A new set holding {@code func} applied to each element of {@code source}, in order. */
    public static <A, B> Set<B> map(Set<? extends A> source, Function<? super A, ? extends B> func) {
        Set<B> result = new LinkedHashSet<>();
        for (A a : source) {
            result.add(func.apply(a));
        }
        return result;
    }

    /** A new list holding, in order, the elements of the collections {@code func} gives for each element of {@code source}. */
    public static <A, B> List<B> flatMap(Collection<? extends A> source, Function<? super A, ? extends Collection<? extends B>> func) {
        List<B> result = new ArrayList<>();
        for (A a : source) {
            Collection<? extends B> part = func.apply(a);
            if (part != null) result.addAll(part);
        }
        return result;
    }

    /** The elements of {@code c} in an array of the given component type. */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<? extends T> c, Class<T> type) {
        return c.toArray((T[]) Array.newInstance(type, c.size()));
    }

    /**
     * The elements of {@code c} in an array whose component type is the most specific class shared
     * by all (non-null) elements; an empty or all-null collection gives an {@code Object[]}.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<? extends T> c) {
        Class<?> common = null;
        for (T obj : c) {
            if (obj == null) continue;
            if (common == null) {
                common = obj.getClass();
            } else {
                while (!common.isInstance(obj)) common = common.getSuperclass();
            }
        }
        if (common == null) common = Object.class;
        return c.toArray((T[]) Array.newInstance(common, c.size()));
    }

    /** The (non-null) integers of {@code c} as an {@code int[]}. */
    public static int[] toIntArray(Collection<Integer> c) {
        int[] result = new int[c.size()];
        int i = 0;
        for (Integer v : c) {
            result[i++] = v;
        }
        return result;
    }

    /** The last element of {@code c} (in iteration order), or empty if there is none or it is null. */
    public static <T> Optional<T> getLast(Collection<? extends T> c) {
        if (c.isEmpty()) return Optional.empty();
        if (c instanceof SequencedCollection<? extends T> sc) return Optional.ofNullable(sc.getLast());
        T last = null;
        for (T obj : c) {
            last = obj;
        }
        return Optional.ofNullable(last);
    }

    /** Whether {@code arr} holds {@code obj} (the same object or an equal one). */
    public static boolean contains(Object obj, Object[] arr) {
        if (arr == null) return false;
        for (Object o : arr) {
            if (o == obj || (o != null && o.equals(obj))) return true;
        }
        return false;
    }

    /** Whether all elements of {@code c} are equal to each other; true for an empty collection. */
    public static boolean isUniform(Collection<?> c) {
        Iterator<?> it = c.iterator();
        if (!it.hasNext()) return true;
        Object first = it.next();
        while (it.hasNext()) {
            if (!Objects.equals(first, it.next())) return false;
        }
        return true;
    }

    /**
     * The value occurring most often in {@code c} and its number of occurrences; on a tie the value
     * met first wins. Null for an empty collection.
     */
    public static <T> Pair<T, Integer> getMaxOccurrence(Collection<? extends T> c, Class<T> type) {
        Map<T, Integer> counts = new LinkedHashMap<>();
        for (T obj : c) {
            counts.merge(obj, 1, Integer::sum);
        }
        Pair<T, Integer> best = null;
        for (Map.Entry<T, Integer> e : counts.entrySet()) {
            if (best == null || e.getValue() > best.v2) best = new Pair<>(e.getKey(), e.getValue());
        }
        return best;
    }

    /** An immutable empty set; the class only fixes the element type. */
    public static <T> Set<T> emptySet(Class<T> type) {
        return Collections.emptySet();
    }

    /** An immutable empty list; the class only fixes the element type. */
    public static <T> List<T> emptyList(Class<T> type) {
        return Collections.emptyList();
    }

    /** An immutable empty map; the (null) arguments only fix the key and value types. */
    public static <K, V> Map<K, V> emptyMap(K keyType, V valueType) {
        return Collections.emptyMap();
    }

    /** Whether both sets hold the same elements, each by its own membership test; nulls are equal only to null. */
    public static boolean setsEqual(Collection<?> a, Collection<?> b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.size() == b.size() && a.containsAll(b) && b.containsAll(a);
    }

    // =====================================================================================
    // Surrogate equality and hashing
    // =====================================================================================

    /**
     * Deep "surrogate" equality, used e.g. to find an existing object matching an imported one:
     * <ul>
     * <li>{@link ICyclicSurrogate}s are compared with {@code cyclicEquals}, guarding against cycles;</li>
     * <li>{@link ISurrogate}s (and objects with a public {@code surrogateEquals(Object)}) with {@code surrogateEquals};</li>
     * <li>sets and other collections element-wise regardless of order, lists in order, maps entry-wise, arrays element-wise;</li>
     * <li>anything else with {@code equals}.</li>
     * </ul>
     */
    public static boolean equal(Object a, Object b) {
        return equal(a, b, new HashSet<>());
    }

    /**
     * As {@link #equal(Object, Object)}, within an ongoing comparison: {@code comparedSet} holds the
     * pairs of cyclic surrogates currently being compared. A pair met again is taken as equal (the
     * outer comparison decides); a pair found unequal is taken out of the set again.
     */
    public static boolean equal(Object a, Object b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (comparedSet == null) comparedSet = new HashSet<>();
        if (a instanceof ICyclicSurrogate ca) {
            // identity keys: the pair must not depend on (possibly deep) equals/hashCode of the objects
            UnorderedPair<Object, Object> pair = new UnorderedPair<>(new LinkedIdentityHashMap.IdKey(a), new LinkedIdentityHashMap.IdKey(b));
            if (!comparedSet.add(pair)) return true;
            boolean eq = ca.cyclicEquals(b, comparedSet);
            if (!eq) comparedSet.remove(pair);
            return eq;
        }
        if (a instanceof ISurrogate sa) return sa.surrogateEquals(b);
        Method surrogateEquals = SURROGATE_EQUALS.get(a.getClass());
        if (surrogateEquals != null) return (Boolean) invoke(surrogateEquals, a, b);
        if (a instanceof Set<?> sa && b instanceof Set<?> sb) return surrogateSetsEqual(sa, sb, comparedSet);
        if (a instanceof List<?> la && b instanceof List<?> lb) return surrogateListsEqual(la, lb, comparedSet);
        if (a instanceof Map<?, ?> ma && b instanceof Map<?, ?> mb) return surrogateMapsEqual(ma, mb, false, comparedSet);
        if (a.getClass().isArray() && b.getClass().isArray()) return arraysEqual(a, b, comparedSet);
        return a.equals(b);
    }

    private static boolean arraysEqual(Object a, Object b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a instanceof Object[] oa && b instanceof Object[] ob) {
            if (oa.length != ob.length) return false;
            for (int i = 0; i < oa.length; i++) {
                if (!equal(oa[i], ob[i], comparedSet)) return false;
            }
            return true;
        }
        return Objects.deepEquals(a, b);
    }

    /** Whether the collections hold pairwise surrogate-equal elements, regardless of order (null counts as empty). */
    public static boolean surrogateSetsEqual(Collection<?> a, Collection<?> b) {
        return surrogateSetsEqual(a, b, new HashSet<>());
    }

    /**
     * Whether the collections hold pairwise surrogate-equal elements, regardless of order (null
     * counts as empty); each element of one is matched with a distinct element of the other.
     */
    public static boolean surrogateSetsEqual(Collection<?> a, Collection<?> b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a == b) return true;
        if (a == null) a = Collections.emptySet();
        if (b == null) b = Collections.emptySet();
        if (a.size() != b.size()) return false;
        // match identical elements first, then search the rest with surrogate equality
        IdentityHashMap<Object, Integer> bCounts = new IdentityHashMap<>();
        for (Object y : b) {
            bCounts.merge(y, 1, Integer::sum);
        }
        List<Object> restA = new ArrayList<>();
        for (Object x : a) {
            Integer n = bCounts.get(x);
            if (n == null) {
                restA.add(x);
            } else if (n == 1) {
                bCounts.remove(x);
            } else {
                bCounts.put(x, n - 1);
            }
        }
        if (restA.isEmpty()) return true;
        List<Object> restB = new ArrayList<>();
        for (Map.Entry<Object, Integer> e : bCounts.entrySet()) {
            for (int i = 0; i < e.getValue(); i++) restB.add(e.getKey());
        }
        for (Object x : restA) {
            int found = -1;
            for (int i = 0; i < restB.size(); i++) {
                if (equal(x, restB.get(i), comparedSet)) {
                    found = i;
                    break;
                }
            }
            if (found < 0) return false;
            restB.set(found, restB.get(restB.size() - 1));
            restB.remove(restB.size() - 1);
        }
        return true;
    }

    /** Whether the collections hold surrogate-equal elements in the same order (null counts as empty). */
    public static boolean surrogateListsEqual(Collection<?> a, Collection<?> b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a == b) return true;
        if (a == null) a = Collections.emptyList();
        if (b == null) b = Collections.emptyList();
        if (a.size() != b.size()) return false;
        Iterator<?> ia = a.iterator(), ib = b.iterator();
        while (ia.hasNext() && ib.hasNext()) {
            if (!equal(ia.next(), ib.next(), comparedSet)) return false;
        }
        return !ia.hasNext() && !ib.hasNext();
    }

    /**
     * Whether the maps hold entries with surrogate-equal keys and values (null counts as empty).
     * @param ordered whether the entries must also come in the same iteration order
     */
    public static boolean surrogateMapsEqual(Map<?, ?> a, Map<?, ?> b, boolean ordered) {
        return surrogateMapsEqual(a, b, ordered, new HashSet<>());
    }

    /**
     * Whether the maps hold entries with surrogate-equal keys and values (null counts as empty).
     * @param ordered whether the entries must also come in the same iteration order
     */
    public static boolean surrogateMapsEqual(Map<?, ?> a, Map<?, ?> b, boolean ordered, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (a == b) return true;
        if (a == null) a = Collections.emptyMap();
        if (b == null) b = Collections.emptyMap();
        if (a.size() != b.size()) return false;
        if (ordered) {
            Iterator<? extends Map.Entry<?, ?>> ia = a.entrySet().iterator(), ib = b.entrySet().iterator();
            while (ia.hasNext() && ib.hasNext()) {
                Map.Entry<?, ?> ea = ia.next(), eb = ib.next();
                if (!equal(ea.getKey(), eb.getKey(), comparedSet) || !equal(ea.getValue(), eb.getValue(), comparedSet)) return false;
            }
            return !ia.hasNext() && !ib.hasNext();
        }
        // entries with identical keys are compared directly, the rest are matched by surrogate equality
        IdentityHashMap<Object, Object> bByKey = new IdentityHashMap<>();
        for (Map.Entry<?, ?> eb : b.entrySet()) {
            bByKey.put(eb.getKey(), eb.getValue());
        }
        List<Map.Entry<?, ?>> restA = new ArrayList<>();
        for (Map.Entry<?, ?> ea : a.entrySet()) {
            if (bByKey.containsKey(ea.getKey())) {
                if (!equal(ea.getValue(), bByKey.remove(ea.getKey()), comparedSet)) return false;
            } else {
                restA.add(ea);
            }
        }
        List<Map.Entry<Object, Object>> restB = new ArrayList<>(bByKey.entrySet());
        for (Map.Entry<?, ?> ea : restA) {
            int found = -1;
            for (int i = 0; i < restB.size(); i++) {
                Map.Entry<Object, Object> eb = restB.get(i);
                if (equal(ea.getKey(), eb.getKey(), comparedSet) && equal(ea.getValue(), eb.getValue(), comparedSet)) {
                    found = i;
                    break;
                }
            }
            if (found < 0) return false;
            restB.set(found, restB.get(restB.size() - 1));
            restB.remove(restB.size() - 1);
        }
        return true;
    }

    /**
     * A hash code consistent with {@link #equal(Object, Object)}: objects declaring a
     * {@code surrogateHashCode()} method use it; other surrogates (which have none) all hash alike;
     * sets and maps hash regardless of order, lists and arrays element-wise; anything else uses
     * {@code hashCode()}. Null gives 0.
     */
    public static int hashCode(Object obj) {
        if (obj == null) return 0;
        Method surrogateHash = SURROGATE_HASH.get(obj.getClass());
        if (surrogateHash != null) return (Integer) invoke(surrogateHash, obj);
        if (obj instanceof ISurrogate || SURROGATE_EQUALS.get(obj.getClass()) != null) return 0x5a17;
        if (obj instanceof Set<?> s) {
            int hash = 0;
            for (Object o : s) hash += hashCode(o);
            return hash;
        }
        if (obj instanceof List<?> l) {
            int hash = 1;
            for (Object o : l) hash = 31 * hash + hashCode(o);
            return hash;
        }
        if (obj instanceof Map<?, ?> m) {
            int hash = 0;
            for (Map.Entry<?, ?> e : m.entrySet()) hash += hashCode(e.getKey()) ^ hashCode(e.getValue());
            return hash;
        }
        if (obj instanceof Object[] arr) {
            int hash = 1;
            for (Object o : arr) hash = 31 * hash + hashCode(o);
            return hash;
        }
        if (obj.getClass().isArray()) {
            int hash = 1;
            for (int i = 0, n = Array.getLength(obj); i < n; i++) hash = 31 * hash + Objects.hashCode(Array.get(obj, i));
            return hash;
        }
        return obj.hashCode();
    }

    /** The {@code int surrogateHashCode()} method declared by a class or its nearest superclass, made accessible. */
    private static final ClassValue<Method> SURROGATE_HASH = new ClassValue<>() {
        @Override
        protected Method computeValue(Class<?> clazz) {
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod("surrogateHashCode");
                    if (m.getReturnType() == int.class && !Modifier.isStatic(m.getModifiers())) {
                        m.setAccessible(true);
                        return m;
                    }
                } catch (NoSuchMethodException e) {
                    // look further up
                } catch (RuntimeException e) {
                    return null; // not accessible
                }
            }
            return null;
        }
    };

    /** The public {@code boolean surrogateEquals(Object)} method of a class that is not an {@link ISurrogate}. */
    private static final ClassValue<Method> SURROGATE_EQUALS = new ClassValue<>() {
        @Override
        protected Method computeValue(Class<?> clazz) {
            if (ISurrogate.class.isAssignableFrom(clazz)) return null;
            try {
                Method m = clazz.getMethod("surrogateEquals", Object.class);
                if (m.getReturnType() != boolean.class || Modifier.isStatic(m.getModifiers())) return null;
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException | RuntimeException e) {
                return null;
            }
        }
    };

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // =====================================================================================
    // Comparisons with tolerance
    // =====================================================================================

    /** |a - b| &lt;= tol */
    public static boolean eq(double a, double b, double tol) {
        return Math.abs(a - b) <= tol;
    }

    /** |a| &lt;= tol */
    public static boolean eq0(double a, double tol) {
        return Math.abs(a) <= tol;
    }

    /** a &gt; b beyond the tolerance: a &gt; b + tol */
    public static boolean gt(double a, double b, double tol) {
        return a > b + tol;
    }

    /** a &gt;= b within the tolerance: a &gt;= b - tol */
    public static boolean ge(double a, double b, double tol) {
        return a >= b - tol;
    }

    /** a &lt; b beyond the tolerance: a &lt; b - tol */
    public static boolean lt(double a, double b, double tol) {
        return a < b - tol;
    }

    /** a &lt;= b within the tolerance: a &lt;= b + tol */
    public static boolean le(double a, double b, double tol) {
        return a <= b + tol;
    }

    /** a &gt; tol */
    public static boolean gt0(double a, double tol) {
        return a > tol;
    }

    /** a &lt; -tol */
    public static boolean lt0(double a, double tol) {
        return a < -tol;
    }

    /** 0 if a and b are equal within the tolerance, otherwise -1 or 1 as a is smaller or larger. */
    public static int compare(double a, double b, double tol) {
        if (eq(a, b, tol)) return 0;
        return a < b ? -1 : 1;
    }

    /** Linear interpolation: a at t = 0, b at t = 1. */
    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    // =====================================================================================
    // Text, numbers and system properties
    // =====================================================================================

    /** {@code s} shortened to at most {@code maxLen} characters, ending in "..." when cut. */
    public static String truncate(String s, int maxLen) {
        if (s == null || s.length() <= maxLen) return s;
        if (maxLen <= 3) return s.substring(0, Math.max(0, maxLen));
        return s.substring(0, maxLen - 3) + "...";
    }

    /**
     * Parses a number leniently: surrounding blanks, a Fortran exponent ("1.5D+02"), a decimal
     * comma, "inf"/"infinity"/"nan" in any case and trailing non-numeric text (such as a unit) are
     * accepted. Text that holds no number gives NaN.
     */
    public static double parseDoubleRobust(String text) {
        if (text == null) return Double.NaN;
        String s = text.trim();
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            // try harder below
        }
        String lower = s.toLowerCase();
        String unsigned = lower.startsWith("+") || lower.startsWith("-") ? lower.substring(1) : lower;
        if (unsigned.startsWith("inf")) return lower.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        if (unsigned.startsWith("nan")) return Double.NaN;
        s = s.replace('d', 'e').replace('D', 'E');
        if (s.indexOf(',') >= 0 && s.indexOf('.') < 0) s = s.replace(',', '.');
        // longest leading part that is a number
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").matcher(s);
        if (m.find()) {
            try {
                return Double.parseDouble(m.group());
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    /** Whether the system property is set to anything other than "false" (an empty value counts as set). */
    public static boolean testSystemProp(String name) {
        String value = System.getProperty(name);
        return value != null && !value.trim().equalsIgnoreCase("false");
    }

    /** The system property parsed as a double, or {@code def} when it is missing or not a number. */
    public static double getSystemDouble(String name, double def) {
        String value = System.getProperty(name);
        if (value == null) return def;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A new seed drawn from {@code rng}, for seeding another generator. */
    public static long randomSeed(Random rng) {
        return rng.nextLong();
    }

    // =====================================================================================
    // Colors
    // =====================================================================================

    /** A random, fairly saturated color of any hue. */
    public static Color newRandomColor() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return Color.getHSBColor(r.nextFloat(), 0.4f + 0.6f * r.nextFloat(), 0.4f + 0.6f * r.nextFloat());
    }

    /** A random color of medium saturation and brightness, neither too dark nor too pale. */
    public static Color newMidrangeColor() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return Color.getHSBColor(r.nextFloat(), 0.5f + 0.3f * r.nextFloat(), 0.6f + 0.25f * r.nextFloat());
    }

    /** A random light (pastel) color. */
    public static Color newRandomLightColor() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return Color.getHSBColor(r.nextFloat(), 0.15f + 0.3f * r.nextFloat(), 0.9f + 0.1f * r.nextFloat());
    }

    // =====================================================================================
    // Reflection and generics
    // =====================================================================================

    /** Casts a raw class to a parameterized one; the second argument only fixes the type. */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> makeGeneric(Class<?> rawClass, T typeDummy) {
        return (Class<T>) rawClass;
    }

    /**
     * The values of the public static fields declared by {@code clazz} (in declaration order) that
     * are instances of {@code type}.
     */
    public static <T> List<T> getAllDeclaredPublicStaticMembers(Class<?> clazz, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Field f : clazz.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) continue;
            try {
                Object value = f.get(null);
                if (type.isInstance(value)) result.add(type.cast(value));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /**
     * Sets the (possibly final, possibly private) field {@code fieldName} declared by {@code clazz}
     * on {@code obj}, e.g. to fill in a final field missing from an old saved object.
     */
    public static void assignFinalField(Object obj, Class<?> clazz, String fieldName, Object value) throws ReflectiveOperationException {
        Field f = clazz.getDeclaredField(fieldName);
        f.setAccessible(true);
        f.set(obj, value);
    }
}

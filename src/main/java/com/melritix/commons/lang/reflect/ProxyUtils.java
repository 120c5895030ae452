/*
 * Supports building dynamic proxies and relating the methods of two types. The getClassLoader
 * methods pick, from the loaders of several interfaces, the one deepest in the parent chain, and
 * the newProxyInstance overloads hand that loader, the interfaces and a handler to
 * Proxy.newProxyInstance. makeMethodMap pairs each public method of one type with a public method
 * of another by name, generic parameter types and generic return type. Before comparing, it calls
 * getTypeMap on the second type, which walks that type's superclass and interface tree recording
 * the actual argument each generic supertype's type parameter receives. matchesImpl consults that
 * map so that a type variable on the first side can match its resolved type on the second.
 */
package com.melritix.commons.lang.reflect;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProxyUtils
{
    private static final Logger LOGGER = LogManager.getLogger();

    protected static final boolean DEBUG = false;

    /**
     * Wraps the varargs array as a list and applies the same rules as the list form.
     */
    public static ClassLoader getClassLoader(Class<?>... interfaces) {
        return getClassLoader(Arrays.asList(interfaces));
    }

    /**
     * Derives a class loader from a collection of interfaces: the class loader
     * of one of the interfaces that is a descendant of (or the same as) the
     * class loaders of all the other interfaces.
     *
     * @param interfaces list of interfaces
     * @return Derived class loader.
     * @throws IllegalArgumentException if the list is null or empty, or if no
     *         such class loader exists
     */
    public static ClassLoader getClassLoader(List<? extends Class<?>> interfaces)
        throws IllegalArgumentException
    {
        if (interfaces == null) {
            throw new IllegalArgumentException("interfaces is null");
        }
        if (interfaces.isEmpty()) {
            throw new IllegalArgumentException("You must provide at least 1 interface class.");
        }

        Iterator<? extends Class<?>> iter = interfaces.iterator();
        // The first interface's loader is the starting candidate; a null loader means the
        // bootstrap loader, which isDescendant treats as an ancestor of every loader.
        ClassLoader cl = iter.next().getClassLoader();
        while (iter.hasNext()) {
            // Each further loader is folded in by keeping whichever of the two is the descendant.
            // Example: with one interface from the bootstrap loader (null) and one from an
            // application loader, isDescendant(application, null) is true in either order, so the
            // application loader is chosen; two loaders where neither is in the other's parent
            // chain end in IllegalArgumentException.
            cl = getDescendant(cl, iter.next().getClassLoader());
        }
        return cl;
    }

    /**
     * Determines which of two class loaders is a descendant of the other.
     */
    private static ClassLoader getDescendant(ClassLoader cl1, ClassLoader cl2)
        throws IllegalArgumentException
    {
        // cl1 is tried first, so when both loaders are the same, that loader is returned by the
        // first check.
        if (isDescendant(cl1, cl2)) {
            return cl1;
        }
        if (isDescendant(cl2, cl1)) {
            return cl2;
        }
        throw new IllegalArgumentException(String.format("no descendant " +
            "relation between class loaders %s and %s", cl1, cl2));
    }

    /**
     * Returns <code>true</code> if <code>cl2</code> is <code>cl1</code> or
     * one of its ancestors (a null <code>cl2</code> is the bootstrap loader).
     */
    private static boolean isDescendant(ClassLoader cl1, ClassLoader cl2)
    {
        if (cl2 == null) {
            return true;
        }
        // Walks cl1 and its parents comparing with equals; if cl1 is null (bootstrap) and cl2 is
        // not, the loop never runs and the result is false.
        for (; cl1 != null; cl1 = cl1.getParent()) {
            if (cl1.equals(cl2)) {
                return true;
            }
        }
        return false;
    }

    public static List<Class<?>> getAllInterfaces(Class<?> clazz)
    {
        ClassLoader classLoader = clazz.getClassLoader();
        Set<Class<?>> interfaces = new HashSet<>();

        // Visits clazz and each superclass, taking only the interfaces each one lists directly, so
        // interfaces inherited through other interfaces are not added; for an interface argument
        // getSuperclass is null, so only its direct superinterfaces are seen.
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            for (Class<?> interfaze : clazz.getInterfaces()) {
                // An interface is kept if it shares clazz's class loader or is public; a
                // non-public interface from another loader is left out.
                if (interfaze.getClassLoader() == classLoader
                    || Modifier.isPublic(interfaze.getModifiers()))
                {
                    interfaces.add(interfaze);
                }
            }
        }
        // The set drops duplicates, so an interface listed by both a class and its superclass
        // appears once; the list order follows the HashSet and is not fixed.
        return new ArrayList<>(interfaces);
    }

    public static Object newProxyInstance(InvocationHandler handler,
        Class<?>... interfaces)
    {
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }
        if (interfaces == null) {
            throw new IllegalArgumentException("interfaces is null");
        }
        // The loader comes from getClassLoader, so an empty array fails there with
        // IllegalArgumentException before any proxy is built.
        return Proxy.newProxyInstance(
            ProxyUtils.getClassLoader(interfaces), interfaces,
            handler);
    }

    /**
     * Creates a proxy implementing the single given interface, typed as that interface.
     */
    public static <T> T newProxyInstance(InvocationHandler handler,
        Class<T> type)
    {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        // The proxy implements type, so the cast only gives it the static type T; Proxy rejects a
        // type that is not an interface.
        return type.cast(newProxyInstance(handler, new Class<?>[] { type }));
    }

    public static Object newProxyInstance(InvocationHandler handler,
        List<Class<?>> interfaces)
    {
        if (interfaces == null) {
            throw new IllegalArgumentException("interfaces is null");
        }
        return newProxyInstance(handler,
            interfaces.toArray(new Class<?>[interfaces.size()]));
    }

    /**
     * Attempts to build a map associating each method of {@code type1} with a method
     * of {@code type2}. Each match is made on the basis of a method name and
     * on the basis of the types of its parameters.
     *
     * @param type1 first type, associated with the keys of the returned map
     * @param type2 second type, associated with the values of the returned map
     * @param <T> generic type
     * @return A map associating methods of type1 to methods of type2
     */
    public static <T> Map<Method, Method> makeMethodMap(Class<T> type1,
                                                        Class<?> type2)
    {
        if (type1 == null) {
            throw new IllegalArgumentException("type1 is null");
        }
        if (type2 == null) {
            throw new IllegalArgumentException("type2 is null");
        }

        // The map is built from type2 alone. It resolves the type parameters of type2's
        // supertypes, so a type1 method declared with a type variable can match the concrete
        // method on type2.
        Map<Type, Type> typeMap = getTypeMap(type2);

        List<Method> methods1 = new ArrayList<>(Arrays.asList(type1.getMethods()));
        List<Method> methods2 = new ArrayList<>(Arrays.asList(type2.getMethods()));
        Map<Method, Method> map = new HashMap<>(methods1.size());

        for (Method method1 : methods1)
        {
            boolean matched = false;
            Iterator<Method> iter = methods2.iterator();

            while (iter.hasNext()) {
                Method method2 = iter.next();
                if (matches(method1, method2, typeMap)) {
                    map.put(method1, method2);
                    // A matched method2 is removed so that no second method1 can pair with it. The
                    // first match found wins, and getMethods returns methods in no particular
                    // order, so when several candidates match, the pairing is not fixed.
                    iter.remove();
                    matched = true;
                    break;
                }
            }
        }
        // Methods of type1 with no match get no entry, so the map can hold fewer entries than
        // type1 has methods.
        return map;
    }

    private static boolean matches(Method method1, Method method2,
        Map<Type, Type> typeMap)
    {
        if (!method1.getName().equals(method2.getName())) {
            return false;
        }

        // Generic parameter types are used so that type variables, parameterized types and generic
        // arrays are compared by structure instead of by their erasure.
        Type[] params1 = method1.getGenericParameterTypes();
        Type[] params2 = method2.getGenericParameterTypes();

        if (params1.length != params2.length) {
            return false;
        }

        for (int i = 0; i < params1.length; i++)
        {
            Type param1 = params1[i];
            Type param2 = params2[i];
            boolean matches = matches(param1, param2, typeMap);

            if (!matches) {
                return false;
            }
        }

        // The generic return types must match as well, so methods with the same name and
        // parameters but different return types are not paired.
        Type returnType1 = method1.getGenericReturnType();
        Type returnType2 = method2.getGenericReturnType();
        boolean matches = matches(returnType1, returnType2, typeMap);

        if (!matches) {
            return false;
        }

        return true;
    }

    private static boolean matches(Type type1, Type type2,
        Map<Type, Type> typeMap)
    {
        return matchesImpl(type1, type2, typeMap);
    }

    private static boolean matchesImpl(Type type1, Type type2,
        Map<Type, Type> typeMap)
    {
        // Two nulls match, as for two top-level owner types; a non-null type1 against a null type2
        // fails every later branch.
        if (type1 == null) {
            return type2 == null;
        }

        if (type1.equals(type2)) {
            return true;
        }

        // Example: with type1 Comparable and type2 String, which implements Comparable<String>,
        // the map holds Comparable's T mapped to String. The parameter T of compareTo on the first
        // side therefore matches String here, and the two int return types match at the equality
        // check above.
        if (type2 != null && type2.equals(typeMap.get(type1))) {
            return true;
        }

        // A type variable that is neither equal to type2 nor mapped to it does not match; bounds
        // are not compared.
        if (type1 instanceof TypeVariable)
        {
            return false;
        }

        // A generic array matches either a generic array or a Class array when the component types
        // match, so T[] matches String[] once T maps to String.
        if (type1 instanceof GenericArrayType)
        {
            GenericArrayType type1Gat = (GenericArrayType) type1;

            if (type2 instanceof GenericArrayType)
            {
                GenericArrayType type2Gat = (GenericArrayType) type2;
                return matches(type1Gat.getGenericComponentType(),
                    type2Gat.getGenericComponentType(), typeMap);
            }

            if (type2 instanceof Class && ((Class) type2).isArray()) {
                return matches(type1Gat.getGenericComponentType(),
                    ((Class) type2).getComponentType(), typeMap);
            } else {
                return false;
            }
        }

        if (type1 instanceof ParameterizedType)
        {
            if (!(type2 instanceof ParameterizedType)) {
                return false;
            }

            ParameterizedType type1Pt = (ParameterizedType) type1;
            ParameterizedType type2Pt = (ParameterizedType) type2;

            // Owner, raw type and each argument are compared recursively with the same map, so
            // List<T> matches List<String> when T maps to String.
            return matches(type1Pt.getOwnerType(),
                    type2Pt.getOwnerType(), typeMap) &&
                matches(type1Pt.getRawType(), type2Pt.getRawType(), typeMap) &&
                matches(type1Pt.getActualTypeArguments(),
                    type2Pt.getActualTypeArguments(), typeMap);
        }

        if (type1 instanceof WildcardType)
        {
            if (!(type2 instanceof WildcardType)) {
                return false;
            }

            WildcardType type1Wt = (WildcardType) type1;
            WildcardType type2Wt = (WildcardType) type2;

            // Both bound arrays must match element by element; an unbounded wildcard reports
            // Object as its upper bound and no lower bounds.
            return
                matches(type1Wt.getLowerBounds(), type2Wt.getLowerBounds(), typeMap) &&
                matches(type1Wt.getUpperBounds(), type2Wt.getUpperBounds(), typeMap);
        }

        if (type1 instanceof Class)
        {
            Class type1Class = (Class) type1;

            // This mirrors the generic-array case: a Class array such as String[] on the first
            // side matches a generic array whose component matches String.
            if (type1Class.isArray() && type2 instanceof GenericArrayType) {
                return matches(type1Class.getComponentType(),
                    (((GenericArrayType) type2).getGenericComponentType()),
                     typeMap);
            } else {
                return type1.equals(type2);
            }
        }

        // Type implementations other than the five handled kinds end here with an unchecked
        // exception rather than a false result.
        throw new RuntimeException("unhandled type: " + type1.getClass());
    }

    private static boolean matches(Type[] types1, Type[] types2, Map<Type, Type> typeMap)
    {
        // Two null arrays count as a match; otherwise the arrays need equal length and must match
        // position by position.
        if (types1 == null) {
            return (types2 == null);
        }

        if (types1.length != types2.length) {
            return false;
        }

        for (int i = 0; i < types1.length; i++)
        {
            if (!matches(types1[i], types2[i], typeMap)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a nested text form of a type; for List<String> it gives
     * ParameterizedType[owner=Null,type=Class[java.util.List],args=Class[java.lang.String]].
     */
    private static String describe(Type type)
    {
        if (type == null) {
            return "Null";
        }

        if (type instanceof GenericArrayType)
        {
            return String.format("GenericArrayType[component=%s]",
                describe(((GenericArrayType) type).getGenericComponentType()));
        }

        if (type instanceof ParameterizedType)
        {
            ParameterizedType pt = (ParameterizedType) type;
            List<Type> typeArgs = Arrays.asList(pt.getActualTypeArguments());
            StringBuilder typeArgBuf = new StringBuilder();

            for (Type typeArg : typeArgs) {
                if (typeArgBuf.length() > 0) {
                    typeArgBuf.append(",");
                }
                typeArgBuf.append(describe(typeArg));
            }

            return String.format("ParameterizedType[owner=%s,type=%s,args=%s]",
                describe(pt.getOwnerType()), describe(pt.getRawType()),
                typeArgBuf.toString());
        }

        if (type instanceof TypeVariable)
        {
            TypeVariable tv = (TypeVariable) type;
            return String.format("TypeVariable[%s,bounds=%s,declaration=%s]",
                type, Arrays.asList(tv.getBounds()), tv.getGenericDeclaration());
        }

        if (type instanceof WildcardType) {
            return String.format("WildcardType[%s]", type);
        }

        if (type instanceof Class) {
            return String.format("Class[%s]", ((Class) type).getName());
        }

        return String.format("UnknownType[%s]", type);
    }

    /**
     * Returns a fresh map on each call, filled by the recursive overload below.
     */
    protected static Map<Type, Type> getTypeMap(Class<?> type)
    {
        Map<Type, Type> typeMap = new HashMap<>();
        getTypeMap(type, typeMap);
        return typeMap;
    }

    /**
     * Derives a map that associates type parameters to their actual type
     * arguments.
     *
     * @param type type for which to create a mapping
     * @param typeMap type map
     */
    private static void getTypeMap(Class<?> type, Map<Type, Type> typeMap)
    {
        if (type == null) {
            throw new IllegalArgumentException("typedClass is null");
        }

        List<Class<?>> supertypes = getSupertypes(type);

        // All direct supertypes are mapped before any of them is visited, so the mappings a deeper
        // level needs from this level are already present.
        for (Class<?> supertype : supertypes) {
            addTypeMappings(type, supertype, typeMap);
        }

        // Example: for class C implementing Foo<String>, where Foo<T> extends Bar<T> and Bar
        // declares U, the level for C stores Foo's T mapped to String. The recursion into Foo then
        // finds that Bar's argument is Foo's T, already mapped, and stores U mapped to String. The
        // recursion stops at types with no supertypes.
        for (Class<?> supertype : supertypes) {
            getTypeMap(supertype, typeMap);
        }
    }

    private static List<Class<?>> getSupertypes(Class<?> type)
    {
        List<Class<?>> supertypes = new ArrayList<>();

        Class<?> superclass = type.getSuperclass();
        if (superclass != null) {
            supertypes.add(superclass);
        }

        supertypes.addAll(Arrays.asList(type.getInterfaces()));

        return supertypes;
    }

    private static void addTypeMappings(Class<?> clazz, Class<?> supertype,
        Map<Type, Type> typeMap)
    {
        // A supertype without type parameters adds nothing.
        TypeVariable<?>[] typeParams = supertype.getTypeParameters();

        if (typeParams.length > 0)
        {
            Type[] typeArgs = getActualTypeArguments(clazz, supertype);

            if (typeParams.length != typeArgs.length) {
                throw new RuntimeException("number of type params and type args doesn't match");
            }

            for (int i = 0; i < typeParams.length; i++)
            {
                Type typeParam = typeParams[i];
                Type type = typeArgs[i];

                // A type-variable argument is replaced by its known value when there is one; other
                // arguments, such as List<T> or a wildcard, are stored as given, with nothing
                // substituted inside them.
                if (type instanceof TypeVariable)
                {
                    if (typeMap.containsKey(type)) {
                        type = typeMap.get(type);
                    }
                }

                typeMap.put(typeParam, type);
            }
        }
    }

    private static Type[] getActualTypeArguments(Class<?> clazz, Class<?> supertype)
    {
        Type genericSupertype = getGenericSupertype(clazz, supertype);

        if (genericSupertype instanceof ParameterizedType)
        {
            Type[] typeArgs =
                ((ParameterizedType) genericSupertype).getActualTypeArguments();

            return typeArgs;
        }
        else
        {
            // When clazz extends or implements supertype in raw form, or no parameterized form is
            // found, the supertype's own type parameters are returned, so each parameter maps to
            // itself.
            return supertype.getTypeParameters();
        }
    }

    private static Type getGenericSupertype(Class<?> clazz, Class<?> supertype)
    {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
        }
        if (supertype == null) {
            throw new IllegalArgumentException("supertype is null");
        }

        // For an interface, only a parameterized entry in clazz's generic interfaces whose raw
        // type is supertype counts; for a class, getGenericSuperclass gives either a
        // ParameterizedType or the plain superclass.
        if (supertype.isInterface())
        {
            for (Type type : clazz.getGenericInterfaces())
            {
                if (type instanceof ParameterizedType &&
                    ((ParameterizedType) type).getRawType().equals(supertype))
                {
                    return type;
                }
            }
            // Reached when clazz lists the interface raw; getActualTypeArguments then falls back
            // to the type parameters.
            return null;
        }
        else
        {
            return clazz.getGenericSuperclass();
        }
    }

    /**
     * Returns a fixed-size list view of the array, whose toString lists the variables.
     */
    private static Object asTypeParamList(TypeVariable[] typeParams)
    {
        return Arrays.asList(typeParams);
    }

    /**
     * Gives text such as Class[int] matches Class[int]? true, using describe for both sides.
     */
    private static Object describeMatch(Type type1, Type type2, boolean matches)
    {
        return String.format("%s matches %s? %s",
            describe(type1), describe(type2), matches);
    }

    /**
     * Returns the first element; an empty list makes List.get throw IndexOutOfBoundsException.
     */
    private static Object firstOf(List methods2)
    {
        return methods2.get(0);
    }
}

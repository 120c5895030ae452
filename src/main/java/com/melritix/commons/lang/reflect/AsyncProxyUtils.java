package com.melritix.commons.lang.reflect;

import com.melritix.commons.concurrent.AsyncCallback;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for dynamically generating asynchronous proxied implementations of synchronous delegates.
 */
public final class AsyncProxyUtils
{
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * This is a compile-time constant; while it is false, the debug descriptions in the matchers are
   * never built.
   */
  private static final boolean DEBUG = false;

  private AsyncProxyUtils()
  {
    /* do nothing */
  }

  /**
   * Create a map of asynchronous methods to their corresponding synchronous methods.
   * 
   * @param asyncInterface an asynchronous interface.
   * @param interfaze some synchronous interface.
   * @return a map.
   */
  public static <T, U> Map<Method, Method> makeMethodMap(Class<T> asyncInterface, Class<U> interfaze)
  {
    if (asyncInterface == null) {
      throw new IllegalArgumentException("asyncInterface is null");
    }

    if (interfaze == null) {
      throw new IllegalArgumentException("interfaze is null");
    }

    if (!asyncInterface.isInterface()) {
      throw new IllegalArgumentException("not an interface: " + asyncInterface);
    }

    if (!interfaze.isInterface()) {
      throw new IllegalArgumentException("not an interface: " + interfaze);
    }

    // Type variables are paired first, because the async T and the sync T are distinct
    // TypeVariable objects and would otherwise never compare equal in generic signatures.
    Map<TypeVariable<Class<T>>, TypeVariable<Class<U>>> typeVarMap = makeTypeVarMap(asyncInterface, interfaze);
    // This is a mutable copy: each sync method is removed once matched, so one sync method cannot
    // back two async methods, and anything left over is unmatched. getMethods includes inherited
    // interface methods, so those must match too.
    List<Method> methods = new ArrayList<Method>(Arrays.asList(interfaze.getMethods()));
    List<Method> asyncMethods = new ArrayList<Method>(Arrays.asList(asyncInterface.getMethods()));
    Map<Method, Method> map = new HashMap<Method, Method>(asyncMethods.size());

    for (Method asyncMethod : asyncMethods) {
      // Async methods must return void because the proxy's invoke always returns null.
      if (!asyncMethod.getReturnType().equals(void.class)) {
        throw new IllegalArgumentException("asynchronous method must return void: " + asyncMethod);
      }

      Class<?>[] parameterTypes = asyncMethod.getParameterTypes();

      // The callback must be the last parameter and must erase to exactly AsyncCallback; a subtype
      // of AsyncCallback is rejected.
      if ((parameterTypes.length >= 1) && AsyncCallback.class.equals(parameterTypes[parameterTypes.length - 1])) {
        boolean matched = false;

        for (Iterator<Method> iter = methods.iterator(); iter.hasNext();) {
          Method method = iter.next();

          // The first match wins; overloads are told apart by their parameter types and by the
          // callback type argument.
          if (matches(asyncMethod, method, typeVarMap)) {
            map.put(asyncMethod, method);
            iter.remove();
            matched = true;

            break;
          }
        }

        if (!matched) {
          // The corresponding synchronous method could not be found...
          throw new IllegalArgumentException("no matching synchronous method for asynchronous method: " + asyncMethod);
        }
      }
      else {
        throw new IllegalArgumentException("asynchronous method must have a callback parameter: " + asyncMethod);
      }
    }

    // The mapping must be one-to-one in both directions. Only the first leftover sync method is
    // reported.
    if (!methods.isEmpty()) {
      throw new IllegalArgumentException("no matching asynchronous method for synchronous method: " + methods.get(0));
    }

    return map;
  }

  /**
   * Create a map where the keys are type variables for an asynchronous interface and the values are the corresponding
   * type variables for the synchronous counterpart.
   * 
   * @param asyncInterface an asynchronous interface.
   * @param interfaze some synchronous interface.
   * @return a map.
   */
  private static <T, U> Map<TypeVariable<Class<T>>, TypeVariable<Class<U>>> makeTypeVarMap(Class<T> asyncInterface,
      Class<U> interfaze)
  {
    // Collect type variables from both interfaces - variables are paired by position...

    if (asyncInterface == null) {
      throw new IllegalArgumentException("asyncInterface is null");
    }

    if (interfaze == null) {
      throw new IllegalArgumentException("interfaze is null");
    }

    final TypeVariable<Class<U>>[] syncTypeParams = interfaze.getTypeParameters();
    final TypeVariable<Class<T>>[] asyncTypeParams = asyncInterface.getTypeParameters();

    // Type parameters are paired by position, not by name, so Sync<K, V> pairs with Async<A, B> as
    // K-A and V-B.
    if (syncTypeParams.length != asyncTypeParams.length) {
      throw new IllegalArgumentException(String.format("interfaces must have the same number of generic type variables"
          + " (sync interface has %s, async interface has %s)", syncTypeParams.length, asyncTypeParams.length));
    }

    Map<TypeVariable<Class<T>>, TypeVariable<Class<U>>> typeVarMap = new HashMap<TypeVariable<Class<T>>, TypeVariable<Class<U>>>();

    // Create initial type var map. Bounds for these type variables may reference
    // other type vars, so all must be added before bounds can be checked...

    for (int i = 0; i < asyncTypeParams.length; i++) {
      typeVarMap.put(asyncTypeParams[i], syncTypeParams[i]);
    }

    // Check that the bounds for each pair of type parameters is equivalent...

    for (int i = 0; i < asyncTypeParams.length; i++) {
      final TypeVariable<Class<T>> asyncTypeParam = asyncTypeParams[i];
      final TypeVariable<Class<U>> syncTypeParam = syncTypeParams[i];

      final Type[] asyncBounds = asyncTypeParam.getBounds();
      final Type[] syncBounds = syncTypeParam.getBounds();

      if (asyncBounds.length != syncBounds.length) {
        throw new IllegalArgumentException(String.format("type parameters at position %s don't have the same number"
            + " of bounds (%s vs. %s)", i, asyncBounds.length, syncBounds.length));
      }

      for (int j = 0; j < asyncBounds.length; j++) {
        // Bounds are also compared by position. For example, <T extends Comparable<T>> on both
        // sides matches because the inner T's are paired through the map.
        if (!matches(asyncBounds[j], syncBounds[j], typeVarMap)) {
          throw new IllegalArgumentException(String.format("bounds at position %s for type parameters at position %s"
              + " don't have the same bounds (%s vs. %s)", j, i, asyncBounds[j], syncBounds[j]));
        }
      }
    }

    return typeVarMap;
  }

  /**
   * Check whether a synchronous method matches an asynchronous method.
   */
  private static <T, U> boolean matches(Method asyncMethod, Method method,
      Map<TypeVariable<Class<T>>, TypeVariable<Class<U>>> typeVarMap)
  {
    // The methods match if...
    // + they have the same name
    // + the synchronous method parameters are the same as those of the asynchronous method, minus the callback parameter
    // + the (boxed) return type of the synchronous method is the same as the type parameter of the callback parameter

    if (!asyncMethod.getName().equals(method.getName())) {
      return false;
    }

    final Type[] asyncParams = asyncMethod.getGenericParameterTypes();
    final Type[] params = method.getGenericParameterTypes();
    Type returnType = method.getGenericReturnType();

    // The async method has exactly one extra parameter, the trailing callback: get(String) pairs
    // with get(String, AsyncCallback<Integer>).
    if (asyncParams.length != (params.length + 1)) {
      return false;
    }

    for (int i = 0; i < params.length; i++) {
      final Type asyncParam = asyncParams[i];
      final Type param = params[i];

      if (!matches(asyncParam, param, typeVarMap)) {
        return false;
      }

      if (DEBUG) {
        LOGGER.debug(describeParameterCheck(i, param, asyncParam));
      }
    }

    // The callback's type argument stands in for the return type. int get(String) needs
    // AsyncCallback<Integer>, and a void method needs AsyncCallback<Void>. A raw AsyncCallback
    // matches only a method returning Object.
    final Type callbackParameterType = getCallbackParameterType(asyncParams[asyncParams.length - 1]);
    returnType = getBoxedType(returnType);

    if (!matches(callbackParameterType, returnType, typeVarMap)) {
      return false;
    }

    if (DEBUG) {
      LOGGER.debug(describeReturnCheck(returnType, callbackParameterType));
    }

    return true;
  }

  /**
   * Check whether a synchronous type matches an asynchronous type.
   */
  private static <T, U> boolean matches(Type asyncType, Type syncType,
      Map<TypeVariable<Class<T>>, TypeVariable<Class<U>>> typeVarMap)
  {
    boolean matches = matchesImpl(asyncType, syncType, typeVarMap);

    if (DEBUG) {
      LOGGER.debug(describeMatchResult(asyncType, syncType, matches));
    }

    return matches;
  }

  /**
   * Check whether a synchronous type matches an asynchronous type.
   */
  private static <T, U> boolean matchesImpl(Type asyncType, Type syncType,
      Map<TypeVariable<Class<T>>, TypeVariable<Class<U>>> typeVarMap)
  {
    /*
     * Types are compared as follows: first check for strict equality; otherwise check if the types match up to type
     * variables, i.e. type variables must map to each other via the type variable map, and generic arrays, parameterized
     * types and wildcard types must match component by component. A class array and a generic array match if their
     * component types match.
     */

    if (asyncType == null) {
      // A null type comes from the owner of a top-level parameterized type; it matches only
      // another null.
      return (syncType == null);
    }

    if (asyncType.equals(syncType)) {
      // Exact same type?
      return true;
    }

    if (asyncType instanceof TypeVariable) {
      // Are the types variables?
      // - if the synchronous type is not a type variable, then it cannot match...
      // - lookup the synchronous type variable corresponding to the asynchronous type variable and compare...
      if (!(syncType instanceof TypeVariable)) {
        return false;
      }

      // Only class-level type variables are in the map, so a method-level type variable looks up
      // null and does not match.
      return syncType.equals(typeVarMap.get(asyncType));
    }

    if (asyncType instanceof GenericArrayType) {
      // Are the types generic arrays?
      // - if the synchronous type is a generic array or a class array then compare the component types...
      // - otherwise they don't match
      final GenericArrayType asyncGat = (GenericArrayType) asyncType;

      if (syncType instanceof GenericArrayType) {
        final GenericArrayType syncGat = (GenericArrayType) syncType;

        return matches(asyncGat.getGenericComponentType(), syncGat.getGenericComponentType(), typeVarMap);
      }
      else if ((syncType instanceof Class) && ((Class<?>) syncType).isArray()) {
        return matches(asyncGat.getGenericComponentType(), ((Class<?>) syncType).getComponentType(), typeVarMap);
      }
      else {
        return false;
      }
    }

    if (asyncType instanceof ParameterizedType) {
      // Are the types parameterized types?
      // - check the owner, raw, and arguments
      if (!(syncType instanceof ParameterizedType)) {
        return false;
      }

      ParameterizedType asyncPt = (ParameterizedType) asyncType;
      ParameterizedType syncPt = (ParameterizedType) syncType;

      // Owner, raw type and every argument must all match, so Map<K, List<V>> recurses into K and
      // into List<V>.
      return matches(asyncPt.getOwnerType(), syncPt.getOwnerType(), typeVarMap)
          && matches(asyncPt.getRawType(), syncPt.getRawType(), typeVarMap)
          && matches(asyncPt.getActualTypeArguments(), syncPt.getActualTypeArguments(), typeVarMap);
    }

    if (asyncType instanceof WildcardType) {
      // Are the types wildcard types?
      // - check the upper and lower bounds
      if (!(syncType instanceof WildcardType)) {
        return false;
      }

      WildcardType asyncWt = (WildcardType) asyncType;
      WildcardType syncWt = (WildcardType) syncType;

      // Both lower and upper bounds must match pairwise, so ? matches ? but not ? extends Number.
      return matches(asyncWt.getLowerBounds(), syncWt.getLowerBounds(), typeVarMap)
          && matches(asyncWt.getUpperBounds(), syncWt.getUpperBounds(), typeVarMap);
    }

    if (asyncType instanceof Class) {
      // Are the types plain classes?
      // - if the asynchronous type is an array class and the synchronous type a generic array then compare the
      // component types...
      // - otherwise compare the types strictly
      final Class<?> asyncClass = (Class<?>) asyncType;

      if (asyncClass.isArray() && (syncType instanceof GenericArrayType)) {
        return matches(asyncClass.getComponentType(), ((GenericArrayType) syncType).getGenericComponentType(),
            typeVarMap);
      }
      else {
        return asyncType.equals(syncType);
      }
    }

    // Any other Type implementation is reported as an error rather than treated as a mismatch.
    throw new RuntimeException("unhandled type: " + asyncType.getClass());
  }

  /**
   * Check whether synchronous types match asynchronous types. Types are compared pairwise by position.
   */
  private static <T, U> boolean matches(Type[] asyncTypes, Type[] syncTypes,
      Map<TypeVariable<Class<T>>, TypeVariable<Class<U>>> typeVarMap)
  {
    if (asyncTypes == null) {
      // A null array matches only null; otherwise the lengths must agree before the pairwise
      // check.
      return (syncTypes == null);
    }

    if (asyncTypes.length != syncTypes.length) {
      return false;
    }

    for (int i = 0; i < asyncTypes.length; i++) {
      if (!matches(asyncTypes[i], syncTypes[i], typeVarMap)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Create a detailed description of a type.
   */
  private static String describe(Type type)
  {
    // Used only for debug output. Null is described rather than rejected because top-level types
    // have no owner.
    if (type == null) {
      return "Null";
    }

    if (type instanceof GenericArrayType) {
      return String.format("GenericArrayType[component=%s]",
          describe(((GenericArrayType) type).getGenericComponentType()));
    }

    if (type instanceof ParameterizedType) {
      ParameterizedType pt = (ParameterizedType) type;
      List<Type> typeArgs = Arrays.asList(pt.getActualTypeArguments());
      StringBuilder typeArgBuf = new StringBuilder();

      for (Type typeArg : typeArgs) {
        if (typeArgBuf.length() > 0) {
          typeArgBuf.append(",");
        }

        typeArgBuf.append(describe(typeArg));
      }

      return String.format("ParameterizedType[owner=%s,type=%s,args=%s]", describe(pt.getOwnerType()),
          describe(pt.getRawType()), typeArgBuf.toString());
    }

    if (type instanceof TypeVariable) {
      TypeVariable<?> tv = (TypeVariable<?>) type;

      return String.format("TypeVariable[%s,bounds=%s,declaration=%s]", type, Arrays.asList(tv.getBounds()),
          tv.getGenericDeclaration());
    }

    if (type instanceof WildcardType) {
      return String.format("WildcardType[%s]", type);
    }

    if (type instanceof Class) {
      return String.format("Class[%s]", ((Class<?>) type).getName());
    }

    return String.format("UnknownType[%s]", type);
  }

  /**
   * Primitive return types are boxed so they can be compared with the callback's type argument,
   * which cannot be primitive; void becomes Void. All other types pass through unchanged.
   */
  private static Type getBoxedType(Type type)
  {
    // Check if the type is a primitive and return the corresponding object type for the class...
    if (type instanceof Class<?>) {
      final Class<?> clazz = (Class<?>) type;

      if (clazz.isPrimitive()) {
        if (type == boolean.class) {
          return Boolean.class;
        }
        else if (type == char.class) {
          return Character.class;
        }
        else if (type == byte.class) {
          return Byte.class;
        }
        else if (type == short.class) {
          return Short.class;
        }
        else if (type == int.class) {
          return Integer.class;
        }
        else if (type == long.class) {
          return Long.class;
        }
        else if (type == float.class) {
          return Float.class;
        }
        else if (type == double.class) {
          return Double.class;
        }
        else if (type == void.class) {
          return Void.class;
        }

        throw new RuntimeException("unhandled primitive type: " + type);
      }
    }

    return type;
  }

  /**
   * Resolve the first parameter for an AsyncCallback as a Type and return the corresponding synchronous operation
   * return type. If the callback is not parameterized then Object is implied.
   */
  private static Type getCallbackParameterType(Type callbackType)
  {
    if (callbackType instanceof ParameterizedType) {
      ParameterizedType parameterizedType = (ParameterizedType) callbackType;

      // makeMethodMap already requires the erased last parameter to be AsyncCallback, so this
      // guards other callers.
      if (!parameterizedType.getRawType().equals(AsyncCallback.class)) {
        throw new IllegalArgumentException("expected AsyncCallback; was: " + callbackType);
      }

      final Type[] paramTypes = parameterizedType.getActualTypeArguments();

      if (paramTypes.length != 1) {
        throw new IllegalArgumentException("expected exactly 1 parameter; was: " + Arrays.asList(paramTypes));
      }

      return paramTypes[0];
    }
    else if (callbackType.equals(AsyncCallback.class)) {
      // NOTE: Without parameters we can't determine the intended type, so assume Object...
      return Object.class;
    }

    throw new IllegalArgumentException("expected AsyncCallback; was: " + callbackType);
  }

  private static Object describeMatchResult(Type asyncType, Type syncType, boolean matches)
  {
    return String.format("%s matches %s? %s", describe(asyncType), describe(syncType), matches);
  }

  private static Object describeReturnCheck(Type returnType, Type callbackParameterType)
  {
    return String.format("checking return type:  %s == %s ? %s", describe(returnType),
        describe(callbackParameterType), (returnType.equals(callbackParameterType)));
  }

  private static Object describeParameterCheck(int index, Type param, Type asyncParam)
  {
    return String.format("checking parameter %s:  %s == %s ? %s", index, param, asyncParam, param.equals(asyncParam));
  }
}

/*
 * Routes the web application's requests to handler methods found by reflection and turns their
 * results into NiagaraResponseDto objects. registerResource turns each HTTP-annotated public
 * method of a resource into a Route by compiling its path template into a regex. It then publishes
 * a fresh, sorted list by replacing the volatile routes field, so route reads the list without
 * taking a lock. For each request, route strips trailing slashes from the path and tries the
 * routes in order. It fills the first match's arguments from regex groups, query parameters and
 * the payload, invokes the method, and stamps the response with receive and send times.
 */
package com.fendenex.environet.niagara.jaxrs;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.JaxbXml;
import com.fendenex.environet.evo.jaxrs.NiagaraResponseBuilder;
import com.fendenex.environet.evo.jaxrs.ResponseExceptionMapper;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQueryBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * Routes the web application's requests to the registered handlers and turns their results and
 * exceptions into responses: a result is marshalled as the payload, an EntityNotFoundException or
 * InvalidParameterException becomes the status ResponseExceptionMapper gives it, with the
 * localized message beside the English one, and any other failure a 500.
 */
public class RequestRouter
{
    /**
     * A path parameter, "{name}" (one segment) or "{name : regex}" (what the regex matches, e.g.
     * ".+" for ids that hold slashes; the regex must have no capturing group).
     */
    private static final Pattern TEMPLATE_PARAM = Pattern.compile("\\{\\s*([^}/:\\s]+)\\s*(?::\\s*([^}]+?)\\s*)?}");

    /**
     * Routes with fewer path parameters come first, so "/email/clear-queue" is tried before
     * "/email/{id}".
     */
    private static volatile List<Route> routes = new ArrayList<>();

    /**
     * There are no instances; all state is the static route list.
     */
    private RequestRouter()
    {
    }

    /**
     * Synchronized so that two registrations cannot both copy the old list and lose each other's
     * routes; readers never take this lock.
     */
    public static synchronized void registerResource(BaseResource resource)
    {
        // Copy-on-write: the list a concurrent route call is iterating is never changed, only
        // replaced by the assignment at the end.
        List<Route> newRoutes = new ArrayList<>(routes);
        Class<?> resourceClass = resource.getClass();
        Path classPath = resourceClass.getAnnotation(Path.class);
        for (Method method : resourceClass.getMethods())
        {
            String httpMethod = getHttpMethod(method);
            if (httpMethod == null)
            {
                continue;
            }
            Path methodPath = method.getAnnotation(Path.class);
            // For example, class "/users" with method "/{name}" gives "/users/{name}", and a
            // method with no @Path gives just "/users".
            String template = join(classPath == null ? "" : classPath.value(), methodPath == null ? "" : methodPath.value());
            newRoutes.add(new Route(resource, method, httpMethod, template));
        }
        // List.sort is stable, so routes with the same number of parameters keep their
        // registration order.
        newRoutes.sort(Comparator.comparingInt(route -> route.parameterNames.size()));
        routes = newRoutes;
    }

    public static NiagaraResponseDto route(NiagaraRequestDto request)
    {
        // respond catches every Exception, so both timestamps are also set on error responses.
        long received = System.currentTimeMillis();
        NiagaraResponseDto response = respond(request);
        response.setRequestReceived(received);
        response.setResponseSent(System.currentTimeMillis());
        return response;
    }

    private static NiagaraResponseDto respond(NiagaraRequestDto request)
    {
        try
        {
            if (request.getLocale() != null)
            {
                LocaleService.setUserLocaleFromLanguageTag(request.getLocale());
            }
            // Trailing slashes are dropped to match templates, which join also strips, so
            // "/users/" becomes "/users". A null path becomes "", which only a template that joins
            // to nothing can match.
            String path = request.getPath() == null ? "" : request.getPath().replaceAll("/+$", "");
            // Records whether any route matched the path under another HTTP method, so the request
            // gets a 405 instead of a 404.
            boolean pathKnown = false;
            for (Route route : routes)
            {
                Matcher matcher = route.pattern.matcher(path);
                if (!matcher.matches())
                {
                    continue;
                }
                pathKnown = true;
                if (route.httpMethod.equalsIgnoreCase(request.getHttpMethod()))
                {
                    // The first route matching both path and method wins, which is why the order
                    // set in registerResource matters.
                    return invoke(route, matcher, request);
                }
            }
            String message = (pathKnown ? "Method " + request.getHttpMethod() + " is not allowed on " : "No station resource at ")
                    + request.getPath();
            return NiagaraResponseBuilder.status(pathKnown ? 405 : 404).entity(message).build();
        }
        catch (EntityNotFoundException e)
        {
            // The handler's English message is the entity, and its localized message goes beside
            // it as the localized payload.
            return NiagaraResponseBuilder.status(ResponseExceptionMapper.getStatus(EntityNotFoundException.class))
                    .entity(e.getMessage()).localizedPayload(e.getLocalizedMessage()).build();
        }
        catch (InvalidParameterException e)
        {
            return NiagaraResponseBuilder.status(ResponseExceptionMapper.getStatus(InvalidParameterException.class))
                    .entity(e.getMessage()).localizedPayload(e.getLocalizedMessage()).build();
        }
        catch (Exception e)
        {
            // This catch also covers conversion failures, such as a NumberFormatException for
            // "abc" given to an int parameter, and unmarshalling failures; all of them end as a
            // 500.
            EnvironetLogging.coreWarning(RequestRouter.class, "Request " + request.getHttpMethod() + " " + request.getPath() + " failed.", e);
            // Falls back to toString when the exception carries no message, such as a bare
            // NullPointerException.
            return NiagaraResponseBuilder.serverError(e.getMessage() == null ? e.toString() : e.getMessage()).build();
        }
    }

    private static NiagaraResponseDto invoke(Route route, Matcher matcher, NiagaraRequestDto request) throws Exception
    {
        // A request without query parameters gets an empty map, so the lookups and query builders
        // below still work.
        Map<String, String> queryParameters = request.getQueryParameters() == null ? new HashMap<>() : request.getQueryParameters();
        Map<String, String> pathParameters = new HashMap<>();
        for (int i = 0; i < route.parameterNames.size(); i++)
        {
            // Each template parameter adds exactly one group, in order, so the i-th name maps to
            // group i+1. This holds only while custom regexes have no capturing groups of their
            // own.
            pathParameters.put(route.parameterNames.get(i), matcher.group(i + 1));
        }

        Parameter[] parameters = route.method.getParameters();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++)
        {
            Parameter parameter = parameters[i];
            PathParam pathParam = parameter.getAnnotation(PathParam.class);
            QueryParam queryParam = parameter.getAnnotation(QueryParam.class);
            Class<?> type = parameter.getType();
            // Annotations take precedence over type. A path or query value that is absent is
            // passed as null, which Method.invoke rejects for a primitive parameter, giving a 500.
            if (pathParam != null)
            {
                arguments[i] = convert(pathParameters.get(pathParam.value()), type);
            }
            else if (queryParam != null)
            {
                arguments[i] = convert(queryParameters.get(queryParam.value()), type);
            }
            else if (DataSetQuery.class.equals(type))
            {
                arguments[i] = DataSetQueryBuilder.buildFromRequestParameters(queryParameters, null);
            }
            else if (Query.class.equals(type))
            {
                arguments[i] = QueryBuilder.buildFromRequestParameters(queryParameters);
            }
            else if (String.class.equals(type))
            {
                // An unannotated String parameter receives the raw payload unparsed.
                arguments[i] = request.getPayload();
            }
            else
            {
                // Every other unannotated parameter is unmarshalled from the payload by JaxbXml
                // into the parameter's type; a null or empty payload yields null.
                arguments[i] = request.getPayload() == null || request.getPayload().isEmpty() ? null
                        : JaxbXml.getInstance().unmarshalData(request.getPayload(), type);
            }
        }

        Object result;
        try
        {
            result = route.method.invoke(route.resource, arguments);
        }
        catch (InvocationTargetException e)
        {
            // Unwrapping lets a handler's EntityNotFoundException or InvalidParameterException
            // reach respond's specific catches. An Error cause stays wrapped and ends up in the
            // generic 500 branch.
            if (e.getCause() instanceof Exception)
            {
                throw (Exception) e.getCause();
            }
            throw e;
        }

        if (result == null)
        {
            // Void handlers always land here, because invoke returns null for them; they get a
            // plain OK with no entity.
            return NiagaraResponseBuilder.ok().build();
        }
        // Only a POST that returns something gets 201, for example createUser; every other method
        // gets 200.
        int status = HttpMethod.POST.equals(route.httpMethod) ? 201 : 200;
        return NiagaraResponseBuilder.status(status).entity(result, getContentClasses(result)).build();
    }

    /**
     * The classes of the items a result holds, so that they can be marshalled with it.
     */
    private static Class<?>[] getContentClasses(Object result)
    {
        // Results that are neither a QueryResult nor a BatchResultDto contribute no extra classes,
        // so an empty array is passed.
        Collection<?> items = Collections.emptyList();
        if (result instanceof QueryResult && ((QueryResult<?>) result).getResults() != null)
        {
            items = ((QueryResult<?>) result).getResults();
        }
        else if (result instanceof BatchResultDto)
        {
            items = ((BatchResultDto) result).getResults();
        }
        // The LinkedHashSet removes duplicates and keeps first-seen order, so a page of UserDto
        // items gives just [UserDto.class].
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (Object item : items)
        {
            if (item != null)
            {
                classes.add(item.getClass());
            }
        }
        return classes.toArray(new Class<?>[0]);
    }

    private static Object convert(String value, Class<?> type)
    {
        // A null value passes through for any type, so a missing parameter reaches the handler as
        // null.
        if (value == null || String.class.equals(type))
        {
            return value;
        }
        if (int.class.equals(type) || Integer.class.equals(type))
        {
            return Integer.valueOf(value);
        }
        if (long.class.equals(type) || Long.class.equals(type))
        {
            return Long.valueOf(value);
        }
        if (boolean.class.equals(type) || Boolean.class.equals(type))
        {
            // Boolean.valueOf is true only for "true" ignoring case; anything else, such as "yes"
            // or "1", becomes false.
            return Boolean.valueOf(value);
        }
        // Any other parameter type is rejected at call time, not at registration, and surfaces as
        // a 500.
        throw new IllegalArgumentException("Parameters of type " + type.getName() + " are not supported.");
    }

    private static String getHttpMethod(Method method)
    {
        // Verb annotations such as @GET are themselves annotated with @HttpMethod, whose value is
        // the verb, for example "GET"; the first one found is used.
        for (Annotation annotation : method.getAnnotations())
        {
            HttpMethod httpMethod = annotation.annotationType().getAnnotation(HttpMethod.class);
            if (httpMethod != null)
            {
                return httpMethod.value();
            }
        }
        return null;
    }

    private static String join(String classPath, String methodPath)
    {
        String path = "/" + classPath + "/" + methodPath;
        // For class "/users" and an empty method path: "//users/" collapses to "/users/", then the
        // trailing slash is dropped, giving "/users".
        return path.replaceAll("/+", "/").replaceAll("/$", "");
    }

    private static final class Route
    {
        private final BaseResource resource;
        private final Method method;
        private final String httpMethod;
        /**
         * Matched against the whole request path with matches(), not find().
         */
        private final Pattern pattern;
        private final List<String> parameterNames = new ArrayList<>();

        private Route(BaseResource resource, Method method, String httpMethod, String template)
        {
            this.resource = resource;
            this.method = method;
            this.httpMethod = httpMethod;
            StringBuilder regex = new StringBuilder();
            Matcher matcher = TEMPLATE_PARAM.matcher(template);
            int last = 0;
            // "/users/{name}" becomes the quoted "/users/" followed by "([^/]+)", with
            // parameterNames ["name"]. "{id : .+}" becomes "(.+)" instead.
            while (matcher.find())
            {
                // Literal text is quoted so characters such as "." or "-" in a path match only
                // themselves.
                regex.append(Pattern.quote(template.substring(last, matcher.start())))
                        .append('(').append(matcher.group(2) == null ? "[^/]+" : matcher.group(2)).append(')');
                parameterNames.add(matcher.group(1));
                last = matcher.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            this.pattern = Pattern.compile(regex.toString());
        }
    }
}

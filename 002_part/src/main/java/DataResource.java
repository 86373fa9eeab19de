// Data read from a resource
public class DataResource {
}

// Receives the events that the manager sends on
public class EventTarget extends Component {
}

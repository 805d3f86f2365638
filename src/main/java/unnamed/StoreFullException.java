package unnamed;

public class StoreFullException extends AppException
{
}
